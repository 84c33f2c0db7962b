// Stand-in for the Easemob chat SDK (com.easemob.chat.MessageBody): the content of a chat message.
package com.easemob.chat;

import java.io.Serializable;

public abstract class MessageBody implements Serializable {
}
