/*
 * Holds one shared, ready-made instance of each Reverse controller type, so callers read a static
 * field instead of building their own. Every instance is created from the value
 * RoutesPrefix.byNamePrefix() returns while the class is being initialized. A second, nested set
 * does the same for the controllers.javascript variants of those types. Nothing here is computed
 * per request. After initialization, these fields are only read.
 */
package controllers;

import router.RoutesPrefix;

/**
 * The class has no instance members, so code uses it only through its static fields, for example
 * routes.HomeController. The JVM initializes it on first access to any of those fields. At that
 * point it runs the field initializers from top to bottom. If a constructor throws, class
 * initialization fails, and later access to this class gives NoClassDefFoundError.
 */
public class routes {

  /**
   * byNamePrefix() is called once for each field, not once for the whole class. So each
   * constructor gets its own call result, read at initialization time. If the prefix is set only
   * later, these instances keep whatever value they received when the class was initialized.
   */
  public static final ReverseAssets Assets = new ReverseAssets(RoutesPrefix.byNamePrefix());
  /**
   * These fields are public static final, so one instance is shared by every caller and thread,
   * and the reference cannot be reassigned. Any change to how a controller's prefix is supplied
   * must be made in its initializer.
   */
  public static final ReverseComponentController ComponentController = new ReverseComponentController(RoutesPrefix.byNamePrefix());
  public static final ReverseDiscoveryController DiscoveryController = new ReverseDiscoveryController(RoutesPrefix.byNamePrefix());
  public static final ReverseNamespaceController NamespaceController = new ReverseNamespaceController(RoutesPrefix.byNamePrefix());
  public static final ReverseConsumerController ConsumerController = new ReverseConsumerController(RoutesPrefix.byNamePrefix());
  public static final ReverseServiceController ServiceController = new ReverseServiceController(RoutesPrefix.byNamePrefix());
  public static final ReverseCredentialsController CredentialsController = new ReverseCredentialsController(RoutesPrefix.byNamePrefix());
  public static final ReverseDataSourceController DataSourceController = new ReverseDataSourceController(RoutesPrefix.byNamePrefix());
  public static final ReverseCommonMetricController CommonMetricController = new ReverseCommonMetricController(RoutesPrefix.byNamePrefix());
  public static final ReverseCommonConstantController CommonConstantController = new ReverseCommonConstantController(RoutesPrefix.byNamePrefix());
  public static final ReverseHealthCheckerController HealthCheckerController = new ReverseHealthCheckerController(RoutesPrefix.byNamePrefix());
  public static final ReverseCommonTraceController CommonTraceController = new ReverseCommonTraceController(RoutesPrefix.byNamePrefix());
  public static final ReverseConsumerGroupController ConsumerGroupController = new ReverseConsumerGroupController(RoutesPrefix.byNamePrefix());
  public static final ReverseSslController SslController = new ReverseSslController(RoutesPrefix.byNamePrefix());
  public static final ReverseHomeController HomeController = new ReverseHomeController(RoutesPrefix.byNamePrefix());
  public static final ReverseLoginController LoginController = new ReverseLoginController(RoutesPrefix.byNamePrefix());
  public static final ReverseLogoutController LogoutController = new ReverseLogoutController(RoutesPrefix.byNamePrefix());
  public static final ReverseNamespaceAdminController NamespaceAdminController = new ReverseNamespaceAdminController(RoutesPrefix.byNamePrefix());
  public static final ReverseGlobalAdminController GlobalAdminController = new ReverseGlobalAdminController(RoutesPrefix.byNamePrefix());
  public static final ReversePolicyController PolicyController = new ReversePolicyController(RoutesPrefix.byNamePrefix());
  public static final ReverseUpstreamController UpstreamController = new ReverseUpstreamController(RoutesPrefix.byNamePrefix());
  public static final ReverseCommonLabelController CommonLabelController = new ReverseCommonLabelController(RoutesPrefix.byNamePrefix());
  /**
   * When adding a controller here, also add the matching field in the nested javascript class
   * below, so the two sets stay parallel.
   */
  public static final ReverseCommonGroupController CommonGroupController = new ReverseCommonGroupController(RoutesPrefix.byNamePrefix());

  /**
   * A static nested class is initialized on its own, on first access to one of its fields.
   * Touching only the outer fields does not construct these instances or call byNamePrefix() for
   * them. The reverse is also true: reading a field here initializes this class alone, not the
   * outer one.
   */
  public static class javascript {

        /**
         * The fully qualified types are needed here. The simple names would resolve to the
         * controllers-package types that the outer class uses, not to the controllers.javascript
         * ones.
         */
        public static final controllers.javascript.ReverseAssets Assets = new controllers.javascript.ReverseAssets(RoutesPrefix.byNamePrefix());
        /**
         * Each field again makes its own byNamePrefix() call, at the moment this nested class is
         * initialized. So it may see a different prefix than the matching outer field saw, if the
         * two classes are initialized at different times.
         */
        public static final controllers.javascript.ReverseComponentController ComponentController = new controllers.javascript.ReverseComponentController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseDiscoveryController DiscoveryController = new controllers.javascript.ReverseDiscoveryController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseNamespaceController NamespaceController = new controllers.javascript.ReverseNamespaceController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseConsumerController ConsumerController = new controllers.javascript.ReverseConsumerController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseServiceController ServiceController = new controllers.javascript.ReverseServiceController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseCredentialsController CredentialsController = new controllers.javascript.ReverseCredentialsController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseDataSourceController DataSourceController = new controllers.javascript.ReverseDataSourceController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseCommonMetricController CommonMetricController = new controllers.javascript.ReverseCommonMetricController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseCommonConstantController CommonConstantController = new controllers.javascript.ReverseCommonConstantController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseHealthCheckerController HealthCheckerController = new controllers.javascript.ReverseHealthCheckerController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseCommonTraceController CommonTraceController = new controllers.javascript.ReverseCommonTraceController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseConsumerGroupController ConsumerGroupController = new controllers.javascript.ReverseConsumerGroupController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseSslController SslController = new controllers.javascript.ReverseSslController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseHomeController HomeController = new controllers.javascript.ReverseHomeController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseLoginController LoginController = new controllers.javascript.ReverseLoginController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseLogoutController LogoutController = new controllers.javascript.ReverseLogoutController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseNamespaceAdminController NamespaceAdminController = new controllers.javascript.ReverseNamespaceAdminController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseGlobalAdminController GlobalAdminController = new controllers.javascript.ReverseGlobalAdminController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReversePolicyController PolicyController = new controllers.javascript.ReversePolicyController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseUpstreamController UpstreamController = new controllers.javascript.ReverseUpstreamController(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseCommonLabelController CommonLabelController = new controllers.javascript.ReverseCommonLabelController(RoutesPrefix.byNamePrefix());
        /**
         * This is the last field initializer, so it runs last. The nested class is fully usable
         * only after every initializer above it has finished without throwing.
         */
        public static final controllers.javascript.ReverseCommonGroupController CommonGroupController = new controllers.javascript.ReverseCommonGroupController(RoutesPrefix.byNamePrefix());
      
  }

}
