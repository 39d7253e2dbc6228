/*
 * Produces JavaScript callers for the data source endpoints under admin/data-sources, each a
 * JavaScriptReverseRoute holding a dotted name and function source. Every function returns _wA
 * called with a method and a url joined from the current _prefix, the slash rule in _defaultPrefix
 * and a fixed path. Item routes bind and percent-encode the id in the path. All routes bind
 * namespace as a query value, collected with any filters in the array passed to _qS.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable }
import play.core.routing.ReverseRouteContext

package controllers.javascript {
  import ReverseRouteContext.empty

  /**
   * The by-name _prefix is the only input shared by all routes.
   */
  class ReverseDataSourceController(_prefix: => String) {
    /**
     * Returns "" for a prefix ending in "/" and "/" otherwise, so exactly one slash separates
     * prefix and path.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * POST to admin/data-sources/<id>/un-publish; an id of "a/b" is encoded as "a%2Fb".
     */
    def unPublish: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DataSourceController.unPublish",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/data-sources/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/un-publish" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * Same url shape as unPublish with "/publish" as the suffix.
     */
    def publish: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DataSourceController.publish",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/data-sources/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/publish" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * kw, publisher and publish_action go to the Option binder on every call. skip5 and limit6 are
     * replaced with null when null or undefined.
     */
    def histories: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DataSourceController.histories",
      """
        function(namespace0,id1,kw2,publisher3,publish_action4,skip5,limit6) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/data-sources/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/histories" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("kw", kw2), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("publisher", publisher3), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("publish_action", publish_action4), (skip5 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("skip", skip5)), (limit6 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("limit", limit6))])})
        }
      """
    )
  
    /**
     * POST to "/delete"; the _wA object carries only method and url.
     */
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DataSourceController.delete",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/data-sources/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/delete" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * Needs only namespace and posts to admin/data-sources.
     */
    def add: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DataSourceController.add",
      """
        function(namespace0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/data-sources" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * GET to the bare id path; reset below uses POST on the identical url.
     */
    def get: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DataSourceController.get",
      """
        function(namespace0,id1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/data-sources/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    def reset: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DataSourceController.reset",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/data-sources/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * Takes seven parameters with no id filter, unlike some other resources. deleted4, skip5 and
     * limit6 are the guarded ones.
     */
    def list: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DataSourceController.list",
      """
        function(namespace0,group1,kw2,labels3,deleted4,skip5,limit6) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/data-sources" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("group", group1), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("kw", kw2), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("labels", labels3), (deleted4 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("deleted", deleted4)), (skip5 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("skip", skip5)), (limit6 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("limit", limit6))])})
        }
      """
    )
  
  }


}
