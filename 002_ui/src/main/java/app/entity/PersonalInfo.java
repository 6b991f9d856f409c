/*
 * Holds one person's profile and serializes it in getXML into a tag-to-value map, which
 * CommFunClass.getHttpRequestXML turns into request XML. Free-text fields are URL-encoded as
 * UTF-8, and contact fields go in as stored. Photo paths are cut down to file names and wrapped in
 * repeated Photo elements. Every field that getXML passes to an encode call must be set
 * beforehand.
 */
package app.entity;

import com.zaldevel.commutils.CommFunClass;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonalInfo extends BaseEntity implements Serializable {

	private static final long serialVersionUID = -2477727659571791423L;
	/**
	 * Not sent by getXML; only mSysID identifies the record in the request.
	 */
	private Integer sysID;

	private String mSysID;// 物理主键

	private String xm;// 姓名

	private String xb;// 性别

	private String csny;// 出生年月

	private String gxqm;// 个性签名

	private String zy;// 职业

	private String gs;// 公司

	private String byyx;// 毕业院校

	private String phone;// 电话号码

	private String mobile;// 手机号码

	private String qq;// QQ号码

	private String xx;// 邮箱

	private String xqah;// 兴趣爱好

	private String grsm;// 个人说明

	private String szcs;// 所在城市

	/**
	 * May hold full paths; only the file name after the last slash is sent.
	 */
	private List<String> photoList;// 个人照片列表

	/**
	 * Stored on the object only; getXML leaves it out.
	 */
	private Long ModifyDate;// 获取修改时间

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

	public String getSzcs() {
		return szcs;
	}

	public void setSzcs(String szcs) {
		this.szcs = szcs;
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

	public String getXm() {
		return xm;
	}

	public void setXm(String xm) {
		this.xm = xm;
	}

	public String getXb() {
		return xb;
	}

	public void setXb(String xb) {
		this.xb = xb;
	}

	public String getCsny() {
		return csny;
	}

	public void setCsny(String csny) {
		this.csny = csny;
	}

	public String getGxqm() {
		return gxqm;
	}

	public void setGxqm(String gxqm) {
		this.gxqm = gxqm;
	}

	public String getZy() {
		return zy;
	}

	public void setZy(String zy) {
		this.zy = zy;
	}

	public String getGs() {
		return gs;
	}

	public void setGs(String gs) {
		this.gs = gs;
	}

	public String getByyx() {
		return byyx;
	}

	public void setByyx(String byyx) {
		this.byyx = byyx;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getXx() {
		return xx;
	}

	public void setXx(String xx) {
		this.xx = xx;
	}

	public String getXqah() {
		return xqah;
	}

	public void setXqah(String xqah) {
		this.xqah = xqah;
	}

	public String getGrsm() {
		return grsm;
	}

	public void setGrsm(String grsm) {
		this.grsm = grsm;
	}

	public List<String> getPhotoList() {
		return photoList;
	}

	public void setPhotoList(List<String> photoList) {
		this.photoList = photoList;
	}

	public Long getModifyDate() {
		return ModifyDate;
	}

	public void setModifyDate(Long modifyDate) {
		ModifyDate = modifyDate;
	}

	@Override
	public String getXML() {
		Map<String, String> map = new HashMap<String, String>();
		try {
			// MSysID, Birthday, Phone, Mobile, QQ and Email are put in as stored, while the rest
			// pass through URLEncoder, which needs non-null input.
			map.put("MSysID", mSysID);
			map.put("PersonalName", URLEncoder.encode(xm, "utf-8"));
			map.put("Sex", URLEncoder.encode(xb, "utf-8"));
			map.put("Birthday", csny);
			map.put("Signature", URLEncoder.encode(gxqm, "utf-8"));
			map.put("Occupation", URLEncoder.encode(zy, "utf-8"));
			map.put("CompanyName", URLEncoder.encode(gs, "utf-8"));
			map.put("SchoolName", URLEncoder.encode(byyx, "utf-8"));
			map.put("Phone", phone);
			map.put("Mobile", mobile);
			map.put("QQ", qq);
			map.put("Email", xx);
			map.put("Interest", URLEncoder.encode(xqah, "utf-8"));
			map.put("EContext", URLEncoder.encode(grsm, "utf-8"));
			// Unlike EtpInfo, the city is URL-encoded here, so szcs must also be set before getXML
			// is called.
			map.put("City", URLEncoder.encode(szcs, "utf-8"));
			// Photos appears only when the list has at least one entry; otherwise the key is
			// absent.
			if (getPhotoList() != null && getPhotoList().size() > 0) {
				String Photos = "";
				for (int i = 0; i < getPhotoList().size(); i++) {
					// Keeps the text after the last slash, e.g. "u/7/me.png" becomes "me.png".
					String fileName = getPhotoList().get(i).split("/")[getPhotoList().get(i).split("/").length - 1];
					// Elements are concatenated with no separator between them.
					Photos += String.format("<Photo>%s</Photo>", fileName);
				}
				map.put("Photos", Photos);
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java runtime must support UTF-8, so this catch is not expected to fire; if it
			// did, a partially filled map would still be converted.
			e.printStackTrace();
		}
		return CommFunClass.getHttpRequestXML(map);
	}

}
