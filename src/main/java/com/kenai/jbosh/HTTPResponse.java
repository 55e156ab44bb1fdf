package com.kenai.jbosh;

/**
 * Container and interface to an outstanding BOSH HTTP request/response.
 * 容器和接口未完成的POST HTTP请求/响应。
 */
interface HTTPResponse {

    /**
     * Abort the HTTP request/response.
     */
    void abort();

    /**
     * Returns the HTTP response body from the BOSH connection manager.
     * 返回的HTTP响应主体的BOSH连接管理器。
     *
     * @return raw, valid BOSH compliant XML response body
     * @throws InterruptedException interrupted while waiting for HTTP reponse
     * @throws BOSHException on error
     */
    AbstractBody getBody()
    throws InterruptedException, BOSHException;

    /**
     * Return the HTTP response status code.
     * 返回HTTP响应状态代码。
     *
     * @return HTTP response status code
     * @throws InterruptedException interrupted while waiting for HTTP reponse
     * @throws BOSHException on error
     */
    int getHTTPStatus()
    throws InterruptedException, BOSHException;

}
