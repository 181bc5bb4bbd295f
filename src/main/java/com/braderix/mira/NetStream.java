package com.braderix.mira;

import java.security.InvalidParameterException;

/**
 * NetStream
 */
public abstract class NetStream {
	
	/**
	 * Always returns an InternalNetStream bound to conn.
	 */
	public static NetStream create(NetConnection conn) {
		return new InternalNetStream(conn);
	}
	
	/**
	 * 发送 rpc 调用
	 * 
	 * @param func
	 * 		是远程对应的方法名
	 * @param arguments
	 * 		是参数
	 */
	public abstract void send(String func, Object... arguments);
	
	/**
	 * 播放流
	 * 
	 * @param arguments
	 * 		可以是一个 String[1], 是 channelName，也可以是 (url), (streamName, url)
	 */
	public abstract void play(Object... arguments) throws InvalidParameterException;
	
	/**
	 * 关闭流，关闭后则不能再用于播放或远程调用。
	 */
	public abstract void close() ;
	
	/**
	 * 设置用于接收远程调用的客户端。
	 * 
	 * @param that
	 */
	public abstract void setClient(Object that);
	
	/**
	 * 返回设置的客户端对象或 null
	 * 
	 * @return Object 返回设置的客户端对象或 null
	 */
	public abstract Object getClient();
	
	/**
	 * 设置流播放缓冲时长
	 * 
	 * @param millisecond
	 * 		缓冲时长，以毫秒为单位。值必须大于0
	 */
	public abstract void setBufferTime(int millisecond);
	
	/**
	 * 设置流播放最大缓冲时长
	 * 
	 * @param millisecond
	 * 		最大缓冲时长，以毫秒为单位。值必须大于0
	 */
	public abstract void setBufferTimeMax(int millisecond);
    
	/**
	 * 返回当前设置值
	 * @return int
	 */
    public abstract int getBufferTime();
    /**
     * Returns the maximum buffer time, in milliseconds.
     */
    public abstract int getBufferTimeMax();
    
    /**
     * 返回正在播放的流的缓冲长度，以毫秒为单位
     * 
     * @return int 
     */
    public abstract int getBufferLength();
    /**
     * Returns the current frame rate of the playing stream.
     */
    public abstract int getCurrentFPS();
    
    /**
     * Listeners are registered by event class; removal takes the same type and listener pair.
     */
    public abstract void addEventListener(Class<?> type, EventListener listener);
    public abstract void removeEventListener(Class<?> type, EventListener listener);
    
    // 调试用网速调试开关
    public abstract void setNetSpeedDebug(boolean show);
}
