// Stand-in for the MiPush SDK's logger interface (obfuscated name kept as the project calls it).
package com.xiaomi.a.a.a;

public interface a_2 {
    void a(String content, Throwable t);

    void a(String content);
}
