// Stand-in for the MiPush SDK's message base class (obfuscated name kept as the project calls it).
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class j implements Serializable {
}
