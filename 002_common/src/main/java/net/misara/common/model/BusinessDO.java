/*
 * Holds one merchant record as a serializable data object: identity, names, contact details,
 * location, descriptive and payment text, flags, timestamps, image list and minimum payment
 * amount. Lombok generates the accessors, equals, hashCode, toString and both constructors. The
 * one hand-written method derives a display string from the opening and closing time fields.
 */
package net.misara.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 商家信息表
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class BusinessDO implements Serializable {


	/**
	 * 商家ID
	 */
	private Integer id;

	/**
	 * 钱包ID
	 */
	private String walletId;

	/**
	 * 商家类型
	 */
	private Integer type;


	/**
	 * 商家名称
	 */
	private String businessName;

	/**
	 * 中文名称
	 */
	private String businessNameCN;
	/**
	 * 商家logo
	 */
	private String logo;

	/**
	 * 联系电话
	 */
	private String phone;

	/**
	 * 地址
	 */
	private String address;

	/**
	 * 备用联系号码
	 */
	private String phones;

	/**
	 * 备用邮箱地址
	 */
	private String emails;

	/**
	 * 备用链接
	 */
	private String links;

	/**
	 * Area ID
	 */
	private Integer areaId;

	/**
	 * Address 坐标
	 */
	private String coordinates;


	/**
	 * 商家特色图片
	 */
	private String featureImage;


	/**
	 * 商家公告语
	 */
	private String announcement;


	/**
	 * 描述
	 */
	private String description;

	/**
	 * 条件
	 */
	private String conditions;

	/**
	 * 内容
	 */
	private String content;

	/**
	 * 中文内容
	 */
	private String contentCn;

	/**
	 * 支付信息
	 */
	private String paymentInfo;

	/**
	 * 中文支付信息
	 */
	private String paymentInfoCn;

	/**
	 * 附换积分
	 */
	private Double points;


	/**
	 * 标签
	 */
	private String tags;

	/**
	 * 优惠&状态
	 */
	private String promos;

	/**
	 * Payment methods
	 */
	private String paymentMethods;

	/**
	 * 收藏用户个数
	 */
	private Integer likes;

	/**
	 * 打开时间
	 */
	private String openTime;

	/**
	 * 关闭时间
	 */
	private String closeTime;

	/**
	 * 产品更新时间
	 */
	private String productUpdateDate;

	/**
	 * 行为
	 */
	private String action;

	/**
	 * 排序编号
	 */
	private Integer sortNumber;

	/**
	 * 是否精选
	 */
	private Boolean featured;

	/**
	 * 是否启用
	 */
	private Boolean enabled;

	/**
	 * 创建时间
	 */
	private String created;

	/**
	 * 修改时间
	 */
	private String updated;


	/**
	 * 商家图片列表
	 */
	private List<BusinessImageDO> images;


	/**
	 * 配送方式
	 */
	private Integer deliveryMethod;


	/**
	 * 最小支付金额
	 */
	private BigDecimal minPayAmount;


	/**
	 * Builds the hours label from openTime and closeTime: with both set as "A" and "B" it returns
	 * "A - B", with only one set it returns that value alone, and with neither it returns an empty
	 * string.
	 */
	public String getOpenTimeForDisplay(){
		List<String> times = new ArrayList<>();
		// isNotBlank skips null, empty and whitespace-only times, so a missing end never leaves a
		// dangling separator.
		if(StringUtils.isNotBlank(openTime)) {
			times.add(openTime);
		}
		if(StringUtils.isNotBlank(closeTime)) {
			times.add(closeTime);
		}
		// String.join places " - " only between list entries, never before or after.
		return String.join(" - ",times);
	}
}
