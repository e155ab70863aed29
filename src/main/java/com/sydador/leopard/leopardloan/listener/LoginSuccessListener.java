package com.sydador.leopard.leopardloan.listener;

/**
 * Description 事件监听器
 */

public interface LoginSuccessListener {
    /**
     * 在处理完用户操作后，回调，通知UI线程，更新UI
     */
    void successed();
}
