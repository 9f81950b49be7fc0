/*
 * Values of the "action" field in JSON messages exchanged with clients.
 */
package com.renmevex.gamesdk.constants;

public class Action {
    public final static int ACTION_COMMAND  = 0x0101;//控制命令
    public final static int ACTION_CUSTOM_DATA = 0x102;//自定义数据
}
