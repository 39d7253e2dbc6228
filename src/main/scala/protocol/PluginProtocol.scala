/*
 * Builds a fixed, ordered catalogue of plugins sorted into four groups, each group carrying an
 * identifier and two display labels, one in Chinese and one in English. Every entry pairs a Plugin
 * constant with a freshly built default configuration object and two boolean flags. The catalogue
 * is a single immutable value, so everything that reads it sees the same groups in the same order.
 */
package protocol

/**
 * Holds only the catalogue value, which is computed once when the object is first accessed and
 * shared from then on.
 */
object PluginProtocol {

  /**
   * Order is kept both across groups and within each group, so anything iterating this list sees
   * entries exactly as written here. Each entry passes the same Plugin constant three times,
   * followed by a default instance whose fields are empty strings, -1, or no-argument defaults;
   * FaultInjection is the only one with nested values, wrapping both FaultAbort and FaultDelay in
   * Some. The two flags follow the group layout: both true for the blockers and for every traffic
   * plugin except FaultInjection; true then false for the authentication plugins except
   * RequestAuth; both false everywhere else.
   */
  val Plugins: Seq[PluginGroup] = List(
    PluginGroup("security", "安全防护", "Security", Seq(
      PluginDef(Plugin.Cors, Plugin.Cors, Plugin.Cors, Cors(-1, false), false, false),
      PluginDef(Plugin.Csp, Plugin.Csp, Plugin.Csp, Csp(), false, false),
      PluginDef(Plugin.HSTS, Plugin.HSTS, Plugin.HSTS, HSTS(-1L), false, false),
      PluginDef(Plugin.IpBlocker, Plugin.IpBlocker, Plugin.IpBlocker, IpBlocker(), true, true),
      PluginDef(Plugin.UriBlocker, Plugin.UriBlocker, Plugin.UriBlocker, UriBlocker(), true, true),
      PluginDef(Plugin.UABlocker, Plugin.UABlocker, Plugin.UABlocker, UABlocker(), true, true),
      PluginDef(Plugin.RefererBlocker, Plugin.RefererBlocker, Plugin.RefererBlocker, RefererBlocker(), true, true),
      PluginDef(Plugin.RequestBlocker, Plugin.RequestBlocker, Plugin.RequestBlocker, RequestBlocker(), true, true),
      PluginDef(Plugin.LuaBlocker, Plugin.LuaBlocker, Plugin.LuaBlocker, LuaBlocker(), true, true)
    )),
    PluginGroup("traffic", "流量控制", "Traffic", Seq(
      PluginDef(Plugin.BlueGreenRelease, Plugin.BlueGreenRelease, Plugin.BlueGreenRelease, BlueGreenRelease(""), true, true),
      PluginDef(Plugin.GrayscaleRelease, Plugin.GrayscaleRelease, Plugin.GrayscaleRelease, GrayscaleRelease("", -1), true, true),
      PluginDef(Plugin.TrafficSplit, Plugin.TrafficSplit, Plugin.TrafficSplit, TrafficSplit(), true, true),
      PluginDef(Plugin.TrafficLua, Plugin.TrafficLua, Plugin.TrafficLua, TrafficLua(""), true, true),
      PluginDef(Plugin.TrafficMirror, Plugin.TrafficMirror, Plugin.TrafficMirror, TrafficMirror(), true, true),
      PluginDef(Plugin.LimitReq, Plugin.LimitReq, Plugin.LimitReq, LimitReq(), true, true),
      PluginDef(Plugin.LimitRate, Plugin.LimitRate, Plugin.LimitRate, LimitRate(), true, true),
      PluginDef(Plugin.LimitCount, Plugin.LimitCount, Plugin.LimitCount, LimitCount(-1, -1), true, true),
      PluginDef(Plugin.FaultInjection, Plugin.FaultInjection, Plugin.FaultInjection, FaultInjection(Some(FaultAbort()), Some(FaultDelay())), false, false)
    )),
    PluginGroup("authentication", "身份验证", "Authentication", Seq(
      PluginDef(Plugin.BasicAuth, Plugin.BasicAuth, Plugin.BasicAuth, BasicAuth("", ""), true, false),
      PluginDef(Plugin.HmacAuth, Plugin.HmacAuth, Plugin.HmacAuth, HmacAuth("", ""), true, false),
      PluginDef(Plugin.JwtAuth, Plugin.JwtAuth, Plugin.JwtAuth, JwtAuth("", "", "", ""), true, false),
      PluginDef(Plugin.RequestAuth, Plugin.RequestAuth, Plugin.RequestAuth, RequestAuth("", "", ""), false, false)
    )),
    PluginGroup("other", "其它", "Others", Seq(
      PluginDef(Plugin.RequestMock, Plugin.RequestMock, Plugin.RequestMock, RequestMock(), false, false),
      PluginDef(Plugin.RequestForward, Plugin.RequestForward, Plugin.RequestForward, RequestForward(), false, false),
      PluginDef(Plugin.RequestRewrite, Plugin.RequestRewrite, Plugin.RequestRewrite, RequestRewrite(), false, false),
      PluginDef(Plugin.RequestRedirect, Plugin.RequestRedirect, Plugin.RequestRedirect, RequestRedirect(), false, false),
      PluginDef(Plugin.ResponseTime, Plugin.ResponseTime, Plugin.ResponseTime, ResponseTime(), false, false),
      PluginDef(Plugin.ResponseRewrite, Plugin.ResponseRewrite, Plugin.ResponseRewrite, ResponseRewrite(), false, false),
      PluginDef(Plugin.ResponseRedirect, Plugin.ResponseRedirect, Plugin.ResponseRedirect, ResponseRedirect(), false, false),
      PluginDef(Plugin.Site, Plugin.Site, Plugin.Site, Site(""), false, false)
    ))
  )

}
