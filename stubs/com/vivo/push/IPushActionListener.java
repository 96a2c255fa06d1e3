// Stand-in for the vivo push SDK's IPushActionListener: the state code answering a PushClient call.
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
