/*
 * Emits the client-side callers for discovery endpoints under admin/discoveries as JavaScript
 * source strings, one JavaScriptReverseRoute per action. Each function assembles its url from the
 * current _prefix, the slash picked by _defaultPrefix and a fixed path, then returns _wA called
 * with that url and a method. Single-item actions put the id in the path through the path binder
 * and encodeURIComponent, and send namespace through the query binder. list and histories add
 * filters.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable }
import play.core.routing.ReverseRouteContext

package controllers.javascript {
  import ReverseRouteContext.empty

  /**
   * No fields are kept; every route is recomputed from _prefix on each access.
   */
  class ReverseDiscoveryController(_prefix: => String) {
    /**
     * Yields "" when _prefix ends in "/" and "/" otherwise. So "/ui/" and "/ui" both lead to
     * "/ui/admin/discoveries".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Namespace travels as a bound query value, while id is both bound and percent-encoded in the
     * path.
     */
    def unPublish: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DiscoveryController.unPublish",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/discoveries/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/un-publish" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    def publish: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DiscoveryController.publish",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/discoveries/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/publish" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * Takes eight parameters, with id2 as a filter next to group, kw and labels. Only deleted5,
     * skip6 and limit7 are tested against null and replaced with null when absent.
     */
    def list: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DiscoveryController.list",
      """
        function(namespace0,group1,id2,kw3,labels4,deleted5,skip6,limit7) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/discoveries" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("group", group1), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("id", id2), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("kw", kw3), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("labels", labels4), (deleted5 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("deleted", deleted5)), (skip6 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("skip", skip6)), (limit7 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("limit", limit7))])})
        }
      """
    )
  
    /**
     * Passing 0 for skip5 still calls the Int binder, because 0 == null is false in JavaScript.
     * Only null or undefined is swapped for null.
     */
    def histories: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DiscoveryController.histories",
      """
        function(namespace0,id1,kw2,publisher3,publish_action4,skip5,limit6) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/discoveries/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/histories" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("kw", kw2), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("publisher", publisher3), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("publish_action", publish_action4), (skip5 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("skip", skip5)), (limit6 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("limit", limit6))])})
        }
      """
    )
  
    /**
     * The object given to _wA holds only method and url; the "/delete" suffix marks the action.
     */
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DiscoveryController.delete",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/discoveries/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/delete" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * Takes only namespace and posts to the collection path itself, with no id segment.
     */
    def add: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DiscoveryController.add",
      """
        function(namespace0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/discoveries" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    def get: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DiscoveryController.get",
      """
        function(namespace0,id1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/discoveries/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * Posts to the same url that get reads, so the two are told apart only by method.
     */
    def reset: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DiscoveryController.reset",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/discoveries/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
  }


}
