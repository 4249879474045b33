/*
 * Builds one firmware or application download instruction with command code 29, 9, and declares
 * the layout of its response. The caller picks a stage for each request. The constructor maps
 * START, UPDATING and END to request states 1, 2 and 3 and copies a slice of the supplied buffer
 * into the content field. Annotations give each field its codec, index and length limits.
 * UpdateResponse declares a 1-byte state, a 2-character code and a 20-byte hash in the same way.
 */
package com.newland.me.update;

import com.newland.me.command.codec.ByteArrayCodec;
import com.newland.me.command.codec.IntegerCodec;
import com.newland.me.command.codec.StringCodec;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtypex.base.AbstractRequest;
import com.newland.mtypex.instruction.AbstractResponse;
import com.newland.mtypex.instruction.InstructionEntity;
import com.newland.mtypex.instruction.InstructionField;
import com.newland.mtypex.instruction.ResponseEntity;

/**
 * 固件/应用下载请求指令
 * <p>
 * 29 09
 */
@InstructionEntity(code = {29, 9}, responseClass = UpdateRequest.UpdateResponse.class)
public class UpdateRequest extends AbstractRequest {

    @InstructionField(codec = IntegerCodec.class, description = "请求状态", index = 0, maxLength = 1, minLength = 1)
    private int requestState;

    @InstructionField(codec = ByteArrayCodec.class, description = "应用/固件内容", index = 1, maxLength = 1024)
    private byte[] content;

    /**
     * 请求参数构造器
     *
     * @param stage   开始/数据传输/结束 阶段
     * @param content 应用/固件内容字节数组
     * @param offset  应用/固件内容偏移量
     * @param length  应用/固件内容长度
     */
    public UpdateRequest(UpdateStage stage, byte[] content, int offset, int length) {
        // A null stage throws NullPointerException from the enum switch itself; the default branch
        // is reached only by an UpdateStage constant that has no case here.
        switch (stage) {
            case START:
                requestState = 1;
                break;
            case UPDATING:
                requestState = 2;
                break;
            case END:
                requestState = 3;
                break;
            default:
                throw new DeviceInvokeException("illegal argument!" + requestState);
        }
        // If content is null, offset is negative or length is not positive, the content field
        // stays null; otherwise a new array of length bytes is filled, e.g. offset 1024 and length
        // 512 copy source bytes 1024 to 1535.
        if (content != null && offset >= 0 && length > 0) {
            this.content = new byte[length];
            // Copies length bytes starting at index offset of the source, so offset + length must
            // not exceed content.length.
            System.arraycopy(content, offset, this.content, 0, length);
        }
    }

    /**
     * 应用下载响应
     */
    @ResponseEntity
    public static class UpdateResponse extends AbstractResponse {

        @InstructionField(codec = IntegerCodec.class, description = "响应状态", index = 0, maxLength = 1, minLength = 1)
        private int state;

        @InstructionField(codec = StringCodec.class, description = "响应码", index = 1, maxLength = 2, minLength = 2)
        private String code;

        @InstructionField(codec = ByteArrayCodec.class, description = "哈希值", index = 2, maxLength = 20, minLength = 20)
        private byte[] hash;

        public int getState() {
            return state;
        }

        public String getCode() {
            return code;
        }

        public byte[] getHash() {
            return hash;
        }
    }

    /**
     * 应用下载阶段
     */
    public enum UpdateStage {
        /**
         * The declaration order matches request states 1, 2 and 3, but the constructor's switch
         * sets those numbers, not ordinal(), so reordering the constants does not change them.
         */
        START, UPDATING, END;
    }
}
