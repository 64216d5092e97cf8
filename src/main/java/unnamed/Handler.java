package unnamed;

/**
 * 数据处理器接口
 */
public interface Handler {
	
	/**
	 * 处理读取的数据
	 * 
	 * @param bytes 输入的字节数据
	 */
	void handle(ByteReader bytes);
	
	int evaluate();
	
}
