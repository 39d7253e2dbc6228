package commons.util;

import java.util.Comparator;
import java.util.Map;

/**
 * 路径匹配器，根据给定的带占位符路径解析另一path对应的参数
 *
 *             比如
 *             给定路径为      /user/{id}
 *             那么根据           /user/1111     /user/22221  解析得到对应的参数关联关系
*/
public interface PathMatcher {

    //判断给定路径是否为带占位符的规则路径
    public boolean isPattern(String path);

    //根据给定的路径规则，解析传来的请求路径是否与规则匹配
    public boolean apply(String pattern, String path);

    //判断请求路径是否以规则路径开始
    public boolean matchStart(String pattern, String path);

    //根据给定的路径规则，提取传来的路径中与规则匹配的部分
    public String extractPathWithinPattern(String pattern, String path);

    //根据给定的路径规则，解析传来的路径，返回规则的key以及传来的请求路径的value
    public Map<String, String> extractUriTemplateVariables(String pattern, String path);

    //获取一个基于给定路径的路径规则比较器
    public Comparator<String> getPatternComparator(String path);

    //路径拼接
    public String combine(String pattern1, String pattern2);
}
