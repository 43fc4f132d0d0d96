package tech.ixdevel.server.base.net.codec;

/**
 * 定义包类型
 *
 */
public enum EPackage {
    // 业务包(包含业务头部)
    BIZ_PACK,
    // 心跳包(只有最小头部)
    HEARTBEAT_PACK;
}
