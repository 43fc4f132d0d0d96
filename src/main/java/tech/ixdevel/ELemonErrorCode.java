/*
 * Error codes passed to onFail; the only value means a send failed.
 */
package tech.ixdevel;

public enum ELemonErrorCode {
    // 消息发送失败
    E_LEMON_ERROR_SEND_MESSAGE_FAILED;
}
