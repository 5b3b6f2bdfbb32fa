/*
 * Presents either a QueryLiteral list or a SingleValueOperand list as indexed long values. The
 * constructor fixes the type, and size and getLongValue read only the list that matches it. A type
 * matching neither constant gives size 0 and value 0. The list for the chosen type must be set
 * before reading.
 */
package com.valnovia.jira.jax.servlet.jqlFunctions;

import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.query.operand.SingleValueOperand;

import java.util.List;

public class JamOperandListDelegate {
	
	private List<QueryLiteral> queryLiteralList = null;
	
	private List<SingleValueOperand> singleValueOperandList = null;
	
	public static final int TYPE_SINGLE_VALUE_OPERAND = 1;
	
	public static final int TYPE_QUERY_LITERAL = 2;
	
	/**
	 * The default of 0 matches neither constant.
	 */
	private int type = 0;
	
	public JamOperandListDelegate(int type){
		this.type = type;
	}
	
	/**
	 * After dispose, size and getLongValue throw NullPointerException for either known type until
	 * a list is set again.
	 */
	public void dispose(){
		singleValueOperandList = null;
		queryLiteralList = null;
	}
	
	public int size(){
		int size = 0;
		// For a known type whose list was never set, this throws NullPointerException.
		if(getType() == TYPE_QUERY_LITERAL){
			size = getQueryLiteralList().size();
		}else if(getType() == TYPE_SINGLE_VALUE_OPERAND){
			size = getSingleValueOperandList().size();
		}
		return size;
	}
	
	/**
	 * The index must lie between 0 and size()-1, since it goes straight to List.get.
	 */
	public long getLongValue(int index){
		long longValue = 0;
		if(getType() == TYPE_QUERY_LITERAL){
			longValue = getQueryLiteralList().get(index).getLongValue();
		}else if(getType() == TYPE_SINGLE_VALUE_OPERAND){
			longValue = getSingleValueOperandList().get(index).getLongValue();
		}
		return longValue;
	}
	
	private List<QueryLiteral> getQueryLiteralList(){
		return queryLiteralList;
	}
	
	public void setQueryLiteralList(List<QueryLiteral> queryLiteralList){
		this.queryLiteralList = queryLiteralList;
	}
	
	private List<SingleValueOperand> getSingleValueOperandList(){
		return singleValueOperandList;
	}
	
	public void setSingleValueOperandList(List<SingleValueOperand> singleValueOperandList){
		this.singleValueOperandList = singleValueOperandList;
	}
	
	private int getType(){
		return this.type;
	}
}
