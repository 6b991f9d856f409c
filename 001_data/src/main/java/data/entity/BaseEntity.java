package data.entity;

/**
 * 基类实体
 *
 */
public abstract class BaseEntity {

	/**
	 * 获取当前实体XML格式
	 */
	public abstract String getXML();
	
}
