package screen.capture;

import org.junit.Test;

/**
 * 示例：像 Flutter 引擎那样启动插件，把 -Dcalls 中的方法依次发到 proplugin 并打印回复
 */
public class Example extends Host {
    @Test
    public void run() {
        for (String method : System.getProperty("calls", "getPlatformVersion,getNativeString").split(",")) {
            System.out.println(method + " -> " + call(method, null));
        }
    }
}
