/*
 * Wraps the list of transfer-out orders, each an HqbRollOutVO.
 */
package com.rennemex.kdbib.mobile.client.bean.lefut;

import java.util.ArrayList;

/**
 * 转出订单列表
 * 
 *
 */
public class HqbRollOutListResult{
	public ArrayList<HqbRollOutVO> sellList;
}
