/*
 * Carries a service error as a code string plus a message; the message is also the Throwable
 * message, so getMessage and getErrorMessage agree.
 */
package com.ellatra.yupooj;

/**
 * 服务返回的错误：错误码与错误信息（来自 &lt;err code="..." msg="..."/&gt; 或 HTTP 状态行）
 */
public class YupooException extends Exception
{
    private static final long serialVersionUID = 1L;

    private String errorCode;

    private String errorMessage;

    public YupooException(String code, String message)
    {
        super(message);
        this.errorCode = code;
        this.errorMessage = message;
    }

    public String getErrorCode()
    {
        return errorCode;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }
}
