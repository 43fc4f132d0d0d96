package tech.ixdevel.server.base.net.codec;

/**
 * 解码结果ErrorCode
 *
 */
public enum EDecodeCode {
    // 解码成功
    DECODE_RETCODE_SUCCESS,
    // 解码出错
    DECODE_RETCODE_ILLEGAL,
    // 解码数据不够
    DECODE_RETCODE_NOT_ENOUGH_LEN;
}
