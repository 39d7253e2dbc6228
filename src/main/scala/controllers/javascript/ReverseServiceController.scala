/*
 * Produces JavaScript callers for the service endpoints under admin/services, one
 * JavaScriptReverseRoute per action. Each function returns _wA called with a method and a url
 * joined from _prefix, the separator from _defaultPrefix and a fixed path. Item actions bind the
 * id through the path binder and encodeURIComponent. Query values are bound in a fixed order into
 * the array given to _qS. Compared with other resources, histories and list take extra filters by
 * upstream_id, pipeline_id and policy_id, and list also takes a host sequence.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable }
import play.core.routing.ReverseRouteContext

package controllers.javascript {
  import ReverseRouteContext.empty

  /**
   * Routes are recomputed from _prefix each time they are read; nothing is cached.
   */
  class ReverseServiceController(_prefix: => String) {
    /**
     * Prefix "/gw/" yields "", giving "/gw/admin/services"; prefix "/gw" yields "/", giving the
     * same url.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Takes ten parameters. The six optional text filters are always bound; only skip8 and limit9
     * are replaced with null when null or undefined.
     */
    def histories: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ServiceController.histories",
      """
        function(namespace0,id1,upstream_id2,pipeline_id3,policy_id4,kw5,publisher6,publish_action7,skip8,limit9) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/services/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/histories" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("upstream_id", upstream_id2), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("pipeline_id", pipeline_id3), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("policy_id", policy_id4), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("kw", kw5), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("publisher", publisher6), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("publish_action", publish_action7), (skip8 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("skip", skip8)), (limit9 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("limit", limit9))])})
        }
      """
    )
  
    /**
     * POST to admin/services/<id>/un-publish with namespace bound as a query value.
     */
    def unPublish: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ServiceController.unPublish",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/services/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/un-publish" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * Takes twelve parameters. host6 goes through the Seq[String] binder with no null check, so
     * the binder runs even when host6 is omitted. Only deleted9, skip10 and limit11 are guarded.
     */
    def list: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ServiceController.list",
      """
        function(namespace0,group1,id2,upstream_id3,pipeline_id4,policy_id5,host6,kw7,labels8,deleted9,skip10,limit11) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/services" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("group", group1), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("id", id2), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("upstream_id", upstream_id3), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("pipeline_id", pipeline_id4), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("policy_id", policy_id5), (""" + implicitly[QueryStringBindable[Seq[String]]].javascriptUnbind + """)("host", host6), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("kw", kw7), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("labels", labels8), (deleted9 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("deleted", deleted9)), (skip10 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("skip", skip10)), (limit11 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("limit", limit11))])})
        }
      """
    )
  
    /**
     * POST to the "/publish" suffix; namespace is the only query value.
     */
    def publish: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ServiceController.publish",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/services/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/publish" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * Reads admin/services/hosts with namespace, kw and the guarded skip2 and limit3. It has no id
     * argument.
     */
    def listHosts: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ServiceController.listHosts",
      """
        function(namespace0,kw1,skip2,limit3) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/services/hosts" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("kw", kw1), (skip2 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("skip", skip2)), (limit3 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("limit", limit3))])})
        }
      """
    )
  
    /**
     * POST to "/delete" under the encoded id.
     */
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ServiceController.delete",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/services/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/delete" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * Posts to the collection path with namespace only.
     */
    def add: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ServiceController.add",
      """
        function(namespace0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/services" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * GET to admin/services/<id>. reset below posts to the same url.
     */
    def get: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ServiceController.get",
      """
        function(namespace0,id1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/services/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * POST to "/plugins" under the encoded id, with namespace bound.
     */
    def resetPlugins: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ServiceController.resetPlugins",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/services/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/plugins" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * Differs from get only in using POST.
     */
    def reset: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ServiceController.reset",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/services/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
  }


}
