/*
 * Produces JavaScript callers for upstreams under admin/upstreams, one JavaScriptReverseRoute per
 * action. Each function returns _wA with a method and a url from _prefix, the separator, the path
 * and the _qS call on bound values. Besides the usual item and history routes it has endpoints,
 * which reads a sub-resource of one upstream, and listHosts. list also accepts a host sequence.
 * Ids are bound, then percent-encoded into the path.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable }
import play.core.routing.ReverseRouteContext

package controllers.javascript {
  import ReverseRouteContext.empty

  /**
   * Holds only the by-name _prefix, re-read by every route.
   */
  class ReverseUpstreamController(_prefix: => String) {
    /**
     * Prefix "" gets "/", giving "/admin/upstreams".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * GET to admin/upstreams/<id>/endpoints with namespace. An id "a/b" stays one segment as
     * "a%2Fb".
     */
    def endpoints: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.UpstreamController.endpoints",
      """
        function(namespace0,id1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/upstreams/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/endpoints" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * POST to "/un-publish" under the encoded id.
     */
    def unPublish: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.UpstreamController.unPublish",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/upstreams/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/un-publish" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * POST to "/publish" under the encoded id.
     */
    def publish: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.UpstreamController.publish",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/upstreams/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/publish" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * kw2, publisher3 and publish_action4 always go to the Option binder; skip5 and limit6 are
     * null-checked.
     */
    def histories: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.UpstreamController.histories",
      """
        function(namespace0,id1,kw2,publisher3,publish_action4,skip5,limit6) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/upstreams/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/histories" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("kw", kw2), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("publisher", publisher3), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("publish_action", publish_action4), (skip5 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("skip", skip5)), (limit6 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("limit", limit6))])})
        }
      """
    )
  
    /**
     * Reads admin/upstreams/hosts with namespace, kw1 and the guarded skip2 and limit3.
     */
    def listHosts: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.UpstreamController.listHosts",
      """
        function(namespace0,kw1,skip2,limit3) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/upstreams/hosts" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("kw", kw1), (skip2 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("skip", skip2)), (limit3 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("limit", limit3))])})
        }
      """
    )
  
    /**
     * POST to "/delete" under the encoded id.
     */
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.UpstreamController.delete",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/upstreams/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/delete" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * Nine parameters. host3 uses the Seq[String] binder with no null check, and only deleted6,
     * skip7 and limit8 are guarded.
     */
    def list: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.UpstreamController.list",
      """
        function(namespace0,group1,id2,host3,kw4,labels5,deleted6,skip7,limit8) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/upstreams" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("group", group1), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("id", id2), (""" + implicitly[QueryStringBindable[Seq[String]]].javascriptUnbind + """)("host", host3), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("kw", kw4), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("labels", labels5), (deleted6 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("deleted", deleted6)), (skip7 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("skip", skip7)), (limit8 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("limit", limit8))])})
        }
      """
    )
  
    /**
     * Posts to the collection path with namespace only.
     */
    def add: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.UpstreamController.add",
      """
        function(namespace0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/upstreams" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * GET on the bare id path.
     */
    def get: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.UpstreamController.get",
      """
        function(namespace0,id1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/upstreams/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * POST on the url get reads.
     */
    def reset: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.UpstreamController.reset",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/upstreams/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
  }


}
