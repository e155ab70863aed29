package com.sydador.leopard.leopardloan.userInfo;

/**
 * Description 这里定义每一行的样式数据实体类
 */
//定义每一行的样式
public class StyleItem {
    /**
     * Public and unassigned by default, so it reads null until set.
     */
    public String mName;//作者名字
}
