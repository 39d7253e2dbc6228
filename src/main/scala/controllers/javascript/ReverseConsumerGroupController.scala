/*
 * Produces JavaScript callers for the consumer group endpoints under admin/consumer-groups, one
 * JavaScriptReverseRoute per action. Each function returns _wA with a method and a url: prefix,
 * separator, fixed path, an optional encoded id segment and the _qS call on bound query values.
 * namespace is required by every route. list and histories add filters, and the paging and deleted
 * flags are the ones replaced by null when missing.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable }
import play.core.routing.ReverseRouteContext

package controllers.javascript {
  import ReverseRouteContext.empty

  /**
   * The by-name _prefix is read on every route access; nothing is stored.
   */
  class ReverseConsumerGroupController(_prefix: => String) {
    /**
     * Prefix "/admin-ui" gains "/", giving "/admin-ui/admin/consumer-groups".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * POST to "/un-publish" under the encoded id, with namespace bound.
     */
    def unPublish: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ConsumerGroupController.unPublish",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/consumer-groups/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/un-publish" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * Identical to unPublish except for the "/publish" suffix.
     */
    def publish: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ConsumerGroupController.publish",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/consumer-groups/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/publish" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * Eight parameters in fixed order. group1, id2, kw3 and labels4 are bound unconditionally, and
     * deleted5, skip6 and limit7 only when not null or undefined.
     */
    def list: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ConsumerGroupController.list",
      """
        function(namespace0,group1,id2,kw3,labels4,deleted5,skip6,limit7) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/consumer-groups" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("group", group1), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("id", id2), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("kw", kw3), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("labels", labels4), (deleted5 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("deleted", deleted5)), (skip6 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("skip", skip6)), (limit7 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("limit", limit7))])})
        }
      """
    )
  
    /**
     * Id is in the path and namespace leads the array. skip5 and limit6 use the null-check
     * pattern; passing false or 0 still binds them.
     */
    def histories: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ConsumerGroupController.histories",
      """
        function(namespace0,id1,kw2,publisher3,publish_action4,skip5,limit6) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/consumer-groups/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/histories" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("kw", kw2), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("publisher", publisher3), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("publish_action", publish_action4), (skip5 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("skip", skip5)), (limit6 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("limit", limit6))])})
        }
      """
    )
  
    /**
     * POST to "/delete"; no HTTP DELETE is used.
     */
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ConsumerGroupController.delete",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/consumer-groups/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/delete" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * Posts to the collection path with namespace as the only input.
     */
    def add: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ConsumerGroupController.add",
      """
        function(namespace0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/consumer-groups" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * GET to admin/consumer-groups/<id>; reset below posts to the same url.
     */
    def get: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ConsumerGroupController.get",
      """
        function(namespace0,id1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/consumer-groups/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * Same url as get, distinguished only by POST.
     */
    def reset: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ConsumerGroupController.reset",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/consumer-groups/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
  }


}
