/*
 * Holds one product listing and serializes it in getXML for CommFunClass.getHttpRequestXML. Each
 * new instance gets a random UUID as its product ID. The text fields that getXML URL-encodes start
 * as empty strings, so an instance can be serialized without setting them. The validity time, when
 * present, is sent as a yyyy-MM-dd date, and photo paths are sent as file names in repeated Photo
 * elements.
 */
package app.entity;

import com.zaldevel.commutils.CommFunClass;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ProductInfo extends BaseEntity implements Serializable {

	private static final long serialVersionUID = -2477727659571791424L;

	private Integer sysID;

	private String mSysID;// 物理主键

	private String productType;// 产品类型

	private String productID;// 产品编号

	private String ClassID;// 类别编号

	/**
	 * Defaults to "" so the URL encoding in getXML works when no name was set; brand, unit and
	 * remark below default the same way.
	 */
	private String productName = "";// 产品名

	private String productPrice = "";// 产品价格

	private String productBrand = "";// 产品品牌

	private String productUnit = "";// 产品计量单位

	private String remark = "";// 产品备注

	/**
	 * Kept on the object only; getXML does not send it.
	 */
	private String publishDate;// 上架日期

	private List<String> photoList;// 产品照片列表

	/**
	 * Milliseconds since the epoch, as passed to Date; null or 0 means no ValidTime element is
	 * sent.
	 */
	private Long validTime;// 有效期

	public ProductInfo() {
		super();
		// Gives each new instance its own random ID; setProductID can replace it afterwards.
		productID = UUID.randomUUID().toString();
	}

	public String getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}

	public String getProductUnit() {
		return productUnit;
	}

	public void setProductUnit(String productUnit) {
		this.productUnit = productUnit;
	}

	public Long getValidTime() {
		return validTime;
	}

	public void setValidTime(Long validTime) {
		this.validTime = validTime;
	}

	public List<String> getPhotoList() {
		return photoList;
	}

	public void setPhotoList(List<String> photoList) {
		this.photoList = photoList;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getmSysID() {
		return mSysID;
	}

	public void setmSysID(String mSysID) {
		this.mSysID = mSysID;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getProductPrice() {
		return productPrice;
	}

	public void setProductPrice(String productPrice) {
		this.productPrice = productPrice;
	}

	public Integer getSysID() {
		return sysID;
	}

	public void setSysID(Integer sysID) {
		this.sysID = sysID;
	}

	public String getProductID() {
		return productID;
	}

	public void setProductID(String productID) {
		this.productID = productID;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getClassID() {
		return ClassID;
	}

	public void setClassID(String classID) {
		ClassID = classID;
	}

	public String getProductBrand() {
		return productBrand;
	}

	public void setProductBrand(String productBrand) {
		this.productBrand = productBrand;
	}

	@Override
	public String getXML() {
		Map<String, String> map = new HashMap<String, String>();
		try {
			map.put("MSysID", mSysID);
			map.put("ProductType", productType);
			map.put("ProductID", productID);
			map.put("ProductName", URLEncoder.encode(productName, "utf-8"));
			map.put("ClassID", ClassID);
			map.put("ProductPrice", productPrice);
			// Both null and 0 skip the element, so validTime 0 sends no ValidTime at all rather
			// than the epoch date.
			if (validTime != null && validTime != 0) {
				Date date = new Date(validTime);
				// SimpleDateFormat uses the JVM default time zone, so the same millisecond value
				// can fall on different days on machines in different zones.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				map.put("ValidTime", sdf.format(date));
			}
			map.put("ProductBrand", URLEncoder.encode(productBrand, "utf-8"));
			map.put("ProductUnit", URLEncoder.encode(productUnit, "utf-8"));
			map.put("Remark", URLEncoder.encode(remark, "utf-8"));
			if (getPhotoList() != null && getPhotoList().size() > 0) {
				String Photos = "";
				for (int i = 0; i < getPhotoList().size(); i++) {
					// Only the segment after the last slash is sent, e.g. "p/9/x.jpg" gives
					// "x.jpg".
					String fileName = getPhotoList().get(i).split("/")[getPhotoList().get(i).split("/").length - 1];
					Photos += String.format("<Photo>%s</Photo>", fileName);
				}
				map.put("Photos", Photos);
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available in Java, so this is not expected to run; if it did, the
			// map built so far would still be converted.
			e.printStackTrace();
		}

		return CommFunClass.getHttpRequestXML(map);
	}
}
