/*
 * Lists the business types carried in the 3-bit business field of the gateway header's first byte;
 * value gives the number that encode writes, and valueOf maps that number back to a constant.
 */
package tech.ixdevel.server.base.net.codec;

/**
 * 定义业务类型
 *
 */
public enum EBiz {
    BIZ_ILLEGAL(0),
    BIZ_DATA(1),
    BIZ_SYS(2),
    BIZ_MONITOR(3);

    private int value = 0;

    EBiz(int value){
        this.value = value;
    }

    public static EBiz valueOf(int value) {
        switch (value){
            case 0:{
                return EBiz.BIZ_ILLEGAL;
            }
            case 1:{
                return EBiz.BIZ_DATA;
            }
            case 2:{
                return EBiz.BIZ_SYS;
            }
            case 3:{
                return EBiz.BIZ_MONITOR;
            }
            // Any other number, such as 5 from the 3-bit field, falls back to BIZ_ILLEGAL.
            default:{
                return EBiz.BIZ_ILLEGAL;
            }
        }
    }

    public int value(){
        return this.value;
    }
}
