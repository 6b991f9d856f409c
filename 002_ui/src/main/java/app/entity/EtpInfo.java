/*
 * Holds one enterprise's profile in mutable fields and turns it into a request payload in getXML.
 * getXML copies selected fields into a tag-to-value map, URL-encoding the free-text ones as UTF-8.
 * It reduces photo and intelligence paths to bare file names wrapped in repeated tags and hands
 * the map to CommFunClass.getHttpRequestXML. The fields that getXML encodes must be set through
 * their setters before it is called, since it reads them directly at that point.
 */
package app.entity;

import com.zaldevel.commutils.CommFunClass;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EtpInfo extends BaseEntity implements Serializable {

	private static final long serialVersionUID = -2477727659571791422L;
	/**
	 * Read and written through getMemberNo/setMemberNo; getXML does not include it.
	 */
	private String memberno;// 会员号

	private String shortName;// 简称

	private String etpName;// 企业名称

	/**
	 * Kept on the object only; getXML leaves it out.
	 */
	private Long ModifyDate;// 获取修改时间

	private String etpMainPage;// 企业主页
	
	private String etpWeixin;// 企业微信号

	/**
	 * Not sent by getXML; only mSysID identifies the record in the request.
	 */
	private Integer sysID;

	/**
	 * Sent as MSysID as stored, without URL encoding.
	 */
	private String mSysID;// 物理主键

	/**
	 * Not sent; getXML sends the code in etpTypeDm as EtpType instead.
	 */
	private String etpTypeMc;// 企业行业类型名称

	private String etpTypeDm;// 企业行业类型代码

	private String intelligence;// 人能智库

	private String etpRegCapital;// 注册资金

	private String etpRegYear;// 注册年份

	private String etpEngage;// 经营范围

	private String phone;// 联系电话

	private String mobile;// 联系手机

	private String address;// 联系地址

	private String eContext;// 企业简介

	private String szcs;// 所在城市

	/**
	 * Entries may be full paths; getXML keeps only the part after the last slash.
	 */
	private List<String> photoList;// 企业照片列表

	private List<String> intelligenceList;// 职能智库列表

	public String getSzcs() {
		return szcs;
	}

	public void setSzcs(String szcs) {
		this.szcs = szcs;
	}

	public String getMemberNo() {
		return memberno;
	}

	public void setMemberNo(String memberNo) {
		this.memberno = memberNo;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getEtpName() {
		return etpName;
	}

	public void setEtpName(String etpName) {
		this.etpName = etpName;
	}

	public Long getModifyDate() {
		return ModifyDate;
	}

	public void setModifyDate(Long modifyDate) {
		ModifyDate = modifyDate;
	}

	public String getEtpMainPage() {
		return etpMainPage;
	}

	public void setEtpMainPage(String etpMainPage) {
		this.etpMainPage = etpMainPage;
	}

	/**
	 * 获取企业微信
	 */
	public String getEtpWeixin() {
		return etpWeixin;
	}

	/**
	 * 设置企业微信
	 */
	public void setEtpWeixin(String etpWeixin) {
		this.etpWeixin = etpWeixin;
	}

	public Integer getSysID() {
		return sysID;
	}

	public void setSysID(Integer sysID) {
		this.sysID = sysID;
	}

	public String getmSysID() {
		return mSysID;
	}

	public void setmSysID(String mSysID) {
		this.mSysID = mSysID;
	}

	public String getEtpTypeMc() {
		return etpTypeMc;
	}

	public void setEtpTypeMc(String etpTypeMc) {
		this.etpTypeMc = etpTypeMc;
	}

	public String getEtpTypeDm() {
		return etpTypeDm;
	}

	public void setEtpTypeDm(String etpTypeDm) {
		this.etpTypeDm = etpTypeDm;
	}

	public String getIntelligence() {
		return intelligence;
	}

	public void setIntelligence(String intelligence) {
		this.intelligence = intelligence;
	}

	public String getEtpRegCapital() {
		return etpRegCapital;
	}

	public void setEtpRegCapital(String etpRegCapital) {
		this.etpRegCapital = etpRegCapital;
	}

	public String getEtpRegYear() {
		return etpRegYear;
	}

	public void setEtpRegYear(String etpRegYear) {
		this.etpRegYear = etpRegYear;
	}

	public String getEtpEngage() {
		return etpEngage;
	}

	public void setEtpEngage(String etpEngage) {
		this.etpEngage = etpEngage;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String geteContext() {
		return eContext;
	}

	public void seteContext(String eContext) {
		this.eContext = eContext;
	}

	public List<String> getPhotoList() {
		return photoList;
	}

	public void setPhotoList(List<String> photoList) {
		this.photoList = photoList;
	}

	public List<String> getIntelligenceList() {
		return intelligenceList;
	}

	public void setIntelligenceList(List<String> intelligenceList) {
		this.intelligenceList = intelligenceList;
	}

	@Override
	public String getXML() {
		// A fresh map is built on every call, so nothing carries over between calls; each key
		// names one request element.
		Map<String, String> map = new HashMap<String, String>();
		try {
			map.put("MSysID", mSysID);
			// URLEncoder.encode needs a non-null string, so etpName, shortName, etpTypeDm,
			// intelligence, etpEngage, address and eContext must be set before getXML runs; plain
			// fields such as phone, mobile and City go in as stored.
			map.put("EtpName", URLEncoder.encode(etpName, "utf-8"));
			map.put("ShortName", URLEncoder.encode(shortName, "utf-8"));
			map.put("EtpType", URLEncoder.encode(etpTypeDm, "utf-8"));
			map.put("Intelligence", URLEncoder.encode(intelligence, "utf-8"));
			map.put("EtpRegCapital", etpRegCapital);
			map.put("EtpRegYear", etpRegYear);
			map.put("EtpMainPage", etpMainPage);
			map.put("EtpWeixin", etpWeixin);
			map.put("EtpEngage", URLEncoder.encode(etpEngage, "utf-8"));
			map.put("Phone", phone);
			map.put("Mobile", mobile);
			map.put("Address", URLEncoder.encode(address, "utf-8"));
			map.put("EContext", URLEncoder.encode(eContext, "utf-8"));
			map.put("City", szcs);
			// Photos is added only for a non-empty list; with null or an empty list the key is
			// left out entirely.
			if (getPhotoList() != null && getPhotoList().size() > 0) {
				String Photos = "";
				for (int i = 0; i < getPhotoList().size(); i++) {
					// Splits on '/' and takes the last piece, so "img/2/a.jpg" yields "a.jpg", and
					// a name with no slash is kept whole.
					String fileName = getPhotoList().get(i).split("/")[getPhotoList().get(i).split("/").length - 1];
					// Tags are appended back to back with no separator, e.g. two photos give
					// <Photo>a.jpg</Photo><Photo>b.jpg</Photo>.
					Photos += String.format("<Photo>%s</Photo>", fileName);
				}
				map.put("Photos", Photos);
			}

			// Same reduction as the photo loop, producing repeated Intelligence elements under the
			// Intelligences key.
			if (getIntelligenceList() != null && getIntelligenceList().size() > 0) {
				String Intelligences = "";
				for (int i = 0; i < getIntelligenceList().size(); i++) {
					String fileName = getIntelligenceList().get(i)
							.split("/")[getIntelligenceList().get(i).split("/").length - 1];
					Intelligences += String.format("<Intelligence>%s</Intelligence>", fileName);
				}
				map.put("Intelligences", Intelligences);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// CommFunClass does the map-to-XML conversion; this method only decides the keys and their
		// values.
		return CommFunClass.getHttpRequestXML(map);
	}

}
