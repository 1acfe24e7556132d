/*
 * Builds the request signature and the signed query string; getRequestStr calls makeParameter on
 * the same map, so both use the same sorted order.
 */
package com.ellatra.yupooj.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class ParameterUtil
{
    /**
     * 签名 api_sig：secret 加上按参数名排序的各个参数名与参数值，取 UTF-8 字节的 MD5（小写十六进制）
     */
    public static String makeParameter(String secret, Map<String, String> params)
    {
        StringBuilder tSource = new StringBuilder(secret);
        // Sorting by key through a TreeMap makes the result independent of the map's own order,
        // e.g. secret s with b=2 and a=1 digests s then a1b2; a null key throws.
        for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet())
        {
            tSource.append(e.getKey());
            // A null value adds only its name.
            if (e.getValue() != null)
                tSource.append(e.getValue());
        }
        try
        {
            byte[] tDigest = MessageDigest.getInstance("MD5").digest(tSource.toString().getBytes("UTF-8"));
            StringBuilder tHex = new StringBuilder();
            for (byte b : tDigest)
                tHex.append(String.format("%02x", b & 0xff));
            return tHex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            // MD5 and UTF-8 are required on every Java platform, so these branches are not
            // expected to run.
            throw new IllegalStateException(e);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 带上 api_sig 的查询串，参数值按 UTF-8 做 URL 编码
     */
    public static String getRequestStr(String secret, Map<String, String> params)
    {
        StringBuilder tQuery = new StringBuilder();
        try
        {
            for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet())
            {
                tQuery.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
                if (e.getValue() != null)
                    tQuery.append(URLEncoder.encode(e.getValue(), "UTF-8"));
                // Each pair ends with an ampersand, so api_sig follows directly, e.g.
                // a=1&b=2&api_sig= and then the digest; the signature covers the raw values, not
                // the encoded ones.
                tQuery.append('&');
            }
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
        return tQuery.append("api_sig=").append(makeParameter(secret, params)).toString();
    }
}
