/*
 * Unchecked exception that carries an identifier, a short message and detail text in its own
 * fields, exposed by getters. The super constructor gets no message, so getMessage() returns null.
 */
package lordano.utils.config;

/**
 * <p>Title: ExcpConfigSystemException
 *
 * <p>Description: general config module exception for LordaNo desktop.</p>
 *
 *
 * <p>
 *
 */
public class ExcpConfigSystemException extends RuntimeException
{
    private String id_;
    private String msg_;
    private String info_;

     public ExcpConfigSystemException(String id, String msg, String info)
     {
         id_   = id;
         msg_  = msg;
         info_ = info;
     }

     public String getId()
     {
         return id_;
     }

     public String getMsg()
     {
         return msg_;
     }

     public String getInfo()
     {
         return info_;
     }
}
