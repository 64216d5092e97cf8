/*
 * Unchecked exception that carries any value and reports it as the message through toString, or as
 * "nil" when the value is null.
 */
package unnamed;

/**
 * 值异常类。
 *
 * null 值 → 消息为 "nil"
 */
public final class ValueException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** 异常携带的值 */
    public Object value;

    /** 私有构造器 */
    private ValueException(Object value) {
        this.value = value;
    }

    /** 获取异常消息，将值转为字符串 */
    @Override
    public final String getMessage() {
        if (value == null) {
            return "nil";
        }
        return value.toString();
    }
}
