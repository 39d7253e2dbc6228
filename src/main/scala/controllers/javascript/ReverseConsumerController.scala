/*
 * Produces JavaScript callers for the consumer endpoints under admin/consumers, each wrapped in a
 * JavaScriptReverseRoute with its dotted action name. A function body joins the prefix, the
 * separator and the path into one url, then returns _wA called with it and a method. Ids are bound
 * and then passed through encodeURIComponent. Query values, led by the required namespace, are
 * bound into an array that goes to _qS.
 */
import play.api.routing.JavaScriptReverseRoute
import play.api.mvc.{ QueryStringBindable, PathBindable }
import play.core.routing.ReverseRouteContext

package controllers.javascript {
  import ReverseRouteContext.empty

  /**
   * Holds no state beyond the by-name _prefix, which each route re-reads.
   */
  class ReverseConsumerController(_prefix: => String) {
    /**
     * With prefix "" the test endsWith("/") fails, so "/" is returned and urls start
     * "/admin/consumers".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * POST to the "/un-publish" suffix; publish below differs only by "/publish".
     */
    def unPublish: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ConsumerController.unPublish",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/consumers/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/un-publish" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    def publish: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ConsumerController.publish",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/consumers/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/publish" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * The suffix digit on each parameter is its position, so filters must be passed in the order
     * namespace, group, id, kw, labels, deleted, skip, limit. Only the last three are
     * null-checked.
     */
    def list: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ConsumerController.list",
      """
        function(namespace0,group1,id2,kw3,labels4,deleted5,skip6,limit7) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/consumers" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("group", group1), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("id", id2), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("kw", kw3), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("labels", labels4), (deleted5 == null ? null : (""" + implicitly[QueryStringBindable[Boolean]].javascriptUnbind + """)("deleted", deleted5)), (skip6 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("skip", skip6)), (limit7 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("limit", limit7))])})
        }
      """
    )
  
    /**
     * Id is in the path; namespace, kw, publisher and publish_action are bound unconditionally,
     * and skip5 and limit6 are null-checked.
     */
    def histories: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ConsumerController.histories",
      """
        function(namespace0,id1,kw2,publisher3,publish_action4,skip5,limit6) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/consumers/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/histories" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("kw", kw2), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("publisher", publisher3), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("publish_action", publish_action4), (skip5 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("skip", skip5)), (limit6 == null ? null : (""" + implicitly[QueryStringBindable[Int]].javascriptUnbind + """)("limit", limit6))])})
        }
      """
    )
  
    /**
     * A POST to "/delete" rather than an HTTP DELETE.
     */
    def delete: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ConsumerController.delete",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/consumers/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + "/delete" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * Only namespace is bound; the url has no trailing slash.
     */
    def add: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ConsumerController.add",
      """
        function(namespace0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/consumers" + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * GET to admin/consumers/<id>; an id of "x y" is sent as "x%20y".
     */
    def get: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ConsumerController.get",
      """
        function(namespace0,id1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/consumers/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
    /**
     * The url is the same as get's, sent with POST.
     */
    def reset: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ConsumerController.reset",
      """
        function(namespace0,id1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "admin/consumers/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("id", id1)) + _qS([(""" + implicitly[QueryStringBindable[String]].javascriptUnbind + """)("namespace", namespace0)])})
        }
      """
    )
  
  }


}
