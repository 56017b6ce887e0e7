/*
 * Sends a form-encoded POST with Apache HttpClient and returns the status code and body as an
 * HRHttpResult. doPost builds a new client for each call, sets the headers through setHead and the
 * form body through sethttpEntity, and reads the response as UTF-8. closeResource then closes the
 * client and the response. Every exception is caught and logged, then reported in the result
 * instead of being thrown.
 */
package kd.hr.hbp.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.model.HRHttpResult;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class HRHttpClientUtil {

    private static final Log logger = LogFactory.getLog(HRHttpClientUtil.class);

    /**
     * 发送post请求
     * @param url
     * @param headerMap
     * @param entityMap
     * @return
     */
    public static HRHttpResult doPost(String url, Map<String, String> headerMap, Map<String, String> entityMap) {
        // 声明变量
        CloseableHttpClient httpClient = null;
        // These start as null so the finally block closes only what was actually opened.
        CloseableHttpResponse httpResponse = null;
        HttpEntity httpEntity = null;
        // Any caught exception is kept here and replaces the result text after the resources are
        // closed.
        Exception exception = null;

        // A status of 0 means no response arrived. Example: an IOException from execute leaves
        // statusCode at 0, and result becomes the exception's class name, a colon and its message.
        int statusCode = 0;
        String result = "";
        // The connect timeout is 120 seconds and the socket read timeout is 300 seconds.
        try {
            // 创建httpClient
            httpClient = HttpClientBuilder.create().build();
            // 设置请求超时时间
            RequestConfig requestConfig = RequestConfig.custom().
                    setConnectTimeout(120 * 1000).
                    setSocketTimeout(300 * 1000).
                    build();
            //基于http消息和参数信息，创建post对象
            HttpPost httpPost = new HttpPost(url);
            //post对象设置超时时间
            httpPost.setConfig(requestConfig);
            // 设置请求头
            setHead(headerMap, httpPost);
            //设置消息体
            if (entityMap != null && !entityMap.isEmpty()) {
                // A null or empty map sends the POST with no body at all.
                sethttpEntity(entityMap, httpPost);
            }
            //获取响应
            httpResponse = httpClient.execute(httpPost);
            // 得到响应实体
            HttpEntity responseEntity = httpResponse.getEntity();
            // 获取响应码
            statusCode = httpResponse.getStatusLine().getStatusCode();

            // 获取响应体
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    responseEntity.getContent(), Charset.forName("UTF-8")));) {
                // The whole body, line breaks included.
                result = reader.lines().collect(Collectors.joining("\n"));
            }
        } catch (IOException excep) {
            // Both catch branches behave the same way: they keep the exception for the result and
            // log it.
            exception = excep;
            logger.error(excep);
        } catch (Exception excep) {
            exception = excep;
            logger.error(excep);
        } finally {
            // 释放资源
            closeResource(httpClient, httpResponse);
        }
        // A failure after the status line was read, such as while reading the body, keeps the real
        // status code but replaces the body text.
        if (exception != null) {
            result = exception.getClass().getName() + ":" + exception.getMessage();
        }
        return new HRHttpResult(statusCode, result);
    }

    /**
     * 设置请求头
     * @param headerMap
     * @param httpPost
     */
    private static void setHead(Map<String, String> headerMap, HttpPost httpPost) {
        // setHeader replaces any earlier header of the same name, so each map key is sent once.
        if (headerMap != null && !headerMap.isEmpty()) {
            headerMap.forEach((headerName, headerValue) -> {
                Header header = new BasicHeader(headerName, headerValue);
                httpPost.setHeader(header);
            });
        }
    }

    /**
     * 添加消息体
     * @param entityMap
     * @param httpPost
     */
    private static void sethttpEntity(Map<String, String> entityMap, HttpPost httpPost) {
        // 参数列表
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        // The form fields follow the map's iteration order and are URL-encoded as UTF-8.
        entityMap.forEach((name, value) -> nameValuePairList.add(new BasicNameValuePair(name, value)));
        // 向post对象设置编码和消息
        HttpEntity httpEntity = new UrlEncodedFormEntity(nameValuePairList, Charset.forName("UTF-8"));
        httpPost.setEntity(httpEntity);
    }

    /**
     * 关闭资源
     * @param httpClient
     * @param httpResponse
     */
    private static void closeResource(CloseableHttpClient httpClient, CloseableHttpResponse httpResponse) {
        // Each close catches and logs its own IOException, so a failure closing the client still
        // lets the response be closed.
        if (httpClient != null) {
            try {
                httpClient.close();
            } catch (IOException excep) {
                logger.error(excep);
            }
        }
        if (httpResponse != null) {
            try {
                httpResponse.close();
            } catch (IOException excep) {
                logger.error(excep);
            }
        }
    }
}
