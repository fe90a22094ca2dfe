/*
 * Parses a server order response into payment fields and joins them into the quoted key=value
 * order string used for an Alipay mobile payment. parse reads the order fields from the
 * alipay_params object and the code and errno from the top level. buildPayParams must run after
 * parse, since it only formats whatever the fields hold.
 */
package com.galrilor.airindex.bean;

import app.api.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayOrder extends BaseResponse {
	public String itBPay;
	public String outTradeNo;
	public String notifyUrl;
	public String partner;
	public String sellerId;
	public String subject;
	public String totalFee;
	public String code;

	@Override
	public void parse(String result) throws JSONException {
		JSONObject json = new JSONObject(result);
		// getJSONObject and getString throw JSONException for a missing object or key. In that
		// case setStatus below is never reached.
		JSONObject params = json.getJSONObject("alipay_params");
		this.itBPay = params.getString("it_b_pay");
		this.notifyUrl = params.getString("notify_url");
		this.outTradeNo = params.getString("out_trade_no");
		this.partner = params.getString("partner");
		this.sellerId = params.getString("seller_id");
		// Fixed text, not taken from the response.
		this.subject = "「在意空气」Android 版按年去广告服务";
		this.totalFee = params.getString("total_fee");
		this.code = json.getString("code");

		int erroNum = json.optInt("errno");
		setStatus(erroNum);
	}

	public AlipayOrder() {}

	/**
	 * Each value is wrapped in double quotes and the pairs are joined with & in a fixed order
	 * starting with partner. For example, partner P and seller S begin the string as
	 * partner="P"&seller_id="S". userId only appears inside the body value.
	 */
	public String buildPayParams(String userId) {
		String body = String.format("去除广告服务(U=%s)", userId);

		/*
		 * 接口名称， 固定值
         */
		String service = "mobile.securitypay.pay";
		/*
		 * 支付类型， 固定值
         */
		String paymentType = "1";
		/*
		 * 参数编码， 固定值
         */
		String inputCharset = "UTF-8";

		// 签约合作者身份ID
		String orderInfo = String.format("partner=\"%s\"", partner);

		// 签约卖家支付宝账号
		orderInfo += String.format("&seller_id=\"%s\"", sellerId);

		// 商户网站唯一订单号
		orderInfo += String.format("&out_trade_no=\"%s\"", outTradeNo);

		// 商品名称
		orderInfo += String.format("&subject=\"%s\"", subject);

		// 商品详情
		orderInfo += String.format("&body=\"%s\"", body);

		// 商品金额
		orderInfo += String.format("&total_fee=\"%s\"", totalFee);

		// 服务器异步通知页面路径
		orderInfo += String.format("&notify_url=\"%s\"", notifyUrl);

		// 接口名称， 固定值
		orderInfo += String.format("&service=\"%s\"", service);

		// 支付类型， 固定值
		orderInfo += String.format("&payment_type=\"%s\"", paymentType);

		// 参数编码， 固定值
		orderInfo += String.format("&_input_charset=\"%s\"", inputCharset);

		// 设置未付款交易的超时时间
		orderInfo += String.format("&it_b_pay=\"%s\"", itBPay);
		return orderInfo;
	}
}
