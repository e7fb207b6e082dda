/*
 * Passes a byte array through a channel context variable. support looks up the configured names in
 * order and stores the first non-null value in a reserved variable. transform then takes that
 * value out and clears it, so support must run before transform on the same channel context.
 */
package com.fenvetix.amber.channel.stream;

import com.fenvetix.amber.AmberException;
import com.fenvetix.amber.channel.ChannelContext;
import com.fenvetix.amber.channel.ChannelContexts;
import com.fenvetix.amber.channel.Transform;
import com.fenvetix.amber.core.Context;
import com.fenvetix.amber.core.ContextEx;

/**
 * 可在流引擎和编码器之间传递"阅后即焚"的变量
 */
public class VariableStreamEncoder implements Transform{

	private final static String RESERVED = "x___reserved___";
	private String[] name;
	
	public VariableStreamEncoder(String[] name) {
		this.name = name;
	}
	
	public boolean support(Object in) {
		return findItem() != null; // 在channel上下文中搜索有效值
	}
	
	private Object findItem(){
		ContextEx context = ChannelContexts.getContext().getContext();
		Object o ;
		// Names are checked in array order, so with names a and b both set, the value of a wins.
		for(String n : name){
			o = context.getVariable(n);
			if(o != null){
				context.setVariable(RESERVED, o); // 暂存到保留变量,供transform取用
				return o;
			}
		}
		return null;
	}	

	public Object transform(Object in, Context ctx)
			throws AmberException {
		final ChannelContext chCtx = ChannelContexts.getContext();
		
		Object item = chCtx.getContext().getVariable(RESERVED);
		chCtx.getContext().setVariable(RESERVED, null); // 阅后即焚
		
		// Any value other than a byte array, for example a string found under one of the names, is
		// rejected.
		if (item instanceof byte[]) {
			return item;
		} else {
			throw new IllegalStateException("unsupported type: "
					+ item.getClass().getName());
		}
	}
}
