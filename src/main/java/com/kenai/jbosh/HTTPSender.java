package com.kenai.jbosh;

/**
 * 发送的客户端传送到负责连接接收传入的连接清单的请求，
 * 排好消息，可能是阻塞的同时等待一个连接回应，
 * 并传递响应或错误条件的客户。
 */

interface HTTPSender {

    /**
     * 初始化该实例。
     * 在任何信息之前调用此方法初始化的实例
     * 或使用destroy方法。
     *
     * @param newCfg client configuration
     */
    void init(final BOSHClientConfig newCfg);

    /**
     * 销毁实例。 实例被“销毁”之后它不能使用。
     * 未完成的请求尚未被允许完成。
     */
    void destroy();

    /**
     * 发送在HTTP POST请求的身体指定的信息。
     *
     * @param sessionData current session data used to send this
     *  request 当前会话数据用于发送此请求
     * @param request the request message to send 发送请求消息
     * @return http response object 回应的http对象
     */
    HTTPResponse send(final CMSessionParams sessionData,
            final AbstractBody request);

}
