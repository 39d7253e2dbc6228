/*
 * Produces JavaScript callers for policies under admin/policies, one JavaScriptReverseRoute per
 * action. Each function returns _wA with a method and a url formed from the current _prefix, the
 * separator from _defaultPrefix, the path and the _qS call on bound query values. Ids are bound
 * and then percent-encoded into the path, and namespace is always the first query value. Omitted
 * deleted, skip and limit arguments become null in the array.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable }
import play.core.routing.ReverseRouteContext

package controllers.javascript {
  import ReverseRouteContext.empty

  /**
   * The by-name _prefix is read each time; no other state exists.
   */
  class ReversePolicyController(_prefix: => String) {
    /**
     * Prefix "/p/" yields "", giving "/p/admin/policies".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * POST to "/un-publish" under the encoded id.
     */
    def unPublish: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PolicyController.unPublish",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/policies/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/un-publish" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * "/publish" counterpart of unPublish.
     */
    def publish: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PolicyController.publish",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/policies/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/publish" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * Eight parameters in fixed order; the last three are null-checked and the text filters are
     * not.
     */
    def list: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PolicyController.list",
      """
        function(namespace0,group1,id2,kw3,labels4,deleted5,skip6,limit7) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/policies" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("group", group1), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("id", id2), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("kw", kw3), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("labels", labels4), (deleted5 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("deleted", deleted5)), (skip6 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("skip", skip6)), (limit7 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("limit", limit7))])})
        }
      """
    )
  
    /**
     * Uses the history route shape: id in the path, then namespace, three Option filters and
     * guarded paging.
     */
    def histories: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PolicyController.histories",
      """
        function(namespace0,id1,kw2,publisher3,publish_action4,skip5,limit6) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/policies/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/histories" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("kw", kw2), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("publisher", publisher3), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("publish_action", publish_action4), (skip5 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("skip", skip5)), (limit6 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("limit", limit6))])})
        }
      """
    )
  
    /**
     * POST to "/delete".
     */
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PolicyController.delete",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/policies/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/delete" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * Posts to admin/policies with only namespace bound.
     */
    def add: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PolicyController.add",
      """
        function(namespace0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/policies" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * GET to admin/policies/<id>; reset below posts to the same url.
     */
    def get: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PolicyController.get",
      """
        function(namespace0,id1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/policies/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * Same url as get, sent with POST.
     */
    def reset: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.PolicyController.reset",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/policies/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
  }


}
