// Stand-in for the HMS agent's GetTokenHandler: the answer to HMSAgent.Push.getToken.
package com.huawei.android.hms.agent.push.handler;

import com.huawei.hms.support.api.push.TokenResult;

public interface GetTokenHandler {
    void onResult(int rtnCode, TokenResult tokenResult);
}
