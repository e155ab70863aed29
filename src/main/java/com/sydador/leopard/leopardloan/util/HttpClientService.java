package com.sydador.leopard.leopardloan.util;

/**
 * Description ：Http请求业务接口
 */
public interface HttpClientService<T> {
    //更新UI的回调方法
    T getResult(String ...params);
}
