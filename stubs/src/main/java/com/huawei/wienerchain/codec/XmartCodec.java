package com.huawei.wienerchain.codec;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.huawei.wienerchain.exception.InvalidParameterException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in SDK (stubs/): encodes xmart contract inputs and decodes their results with the
 * contract's metadata. The formats, described in stubs/README.md, are plain: the metadata is a
 * JSON object that maps each method to its input types and output type ("string", "i64" or
 * "bool"); an input is the JSON {"method": name, "args": [typed values]}; a result is UTF-8 for a
 * string, 8 big-endian bytes for an i64 and one byte for a bool.
 */
public final class XmartCodec {
    private XmartCodec() {
    }

    public static byte[] encodeXmartInput(byte[] metadata, String method, List<String> args)
            throws InvalidParameterException {
        JsonObject signature = method(metadata, method);
        JsonArray types = signature.has("inputs") ? signature.getAsJsonArray("inputs") : new JsonArray();
        if (types.size() != args.size()) {
            throw new InvalidParameterException(String.format("%s takes %d arguments, got %d", method, types.size(),
                    args.size()));
        }
        JsonArray values = new JsonArray();
        for (int i = 0; i < args.size(); i++) {
            values.add(typed(types.get(i).getAsString(), args.get(i)));
        }
        JsonObject input = new JsonObject();
        input.addProperty("method", method);
        input.add("args", values);
        return input.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The method and arguments of an encoded input, checked against the metadata.
     */
    public static Input decodeXmartInput(byte[] metadata, byte[] input) throws InvalidParameterException {
        JsonObject object;
        try {
            object = JsonParser.parseString(new String(input, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new InvalidParameterException("unreadable xmart input", e);
        }
        String method = object.has("method") ? object.get("method").getAsString() : "";
        List<String> args = new ArrayList<>();
        if (object.has("args")) {
            for (JsonElement arg : object.getAsJsonArray("args")) {
                args.add(arg.getAsString());
            }
        }
        encodeXmartInput(metadata, method, args);
        return new Input(method, args);
    }

    public static byte[] encodeXmartRes(byte[] metadata, String method, String value) throws InvalidParameterException {
        String type = outputType(metadata, method);
        if (!type.isEmpty()) {
            typed(type, value);
        }
        switch (type) {
            case "":
                return new byte[0];
            case "i64":
                return ByteBuffer.allocate(Long.BYTES).putLong(Long.parseLong(value)).array();
            case "bool":
                return new byte[] {(byte) (Boolean.parseBoolean(value) ? 1 : 0)};
            default:
                return value.getBytes(StandardCharsets.UTF_8);
        }
    }

    public static String decodeXmartRes(byte[] metadata, byte[] res, String method) throws InvalidParameterException {
        String type = outputType(metadata, method);
        switch (type) {
            case "":
                return "";
            case "i64":
                if (res.length != Long.BYTES) {
                    throw new InvalidParameterException("an i64 result needs 8 bytes, got " + res.length);
                }
                return String.valueOf(ByteBuffer.wrap(res).getLong());
            case "bool":
                if (res.length != 1) {
                    throw new InvalidParameterException("a bool result needs 1 byte, got " + res.length);
                }
                return String.valueOf(res[0] != 0);
            default:
                return new String(res, StandardCharsets.UTF_8);
        }
    }

    private static String outputType(byte[] metadata, String method) throws InvalidParameterException {
        JsonObject signature = method(metadata, method);
        return signature.has("output") ? signature.get("output").getAsString() : "";
    }

    private static JsonObject method(byte[] metadata, String method) throws InvalidParameterException {
        JsonObject methods;
        try {
            methods = JsonParser.parseString(new String(metadata, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new InvalidParameterException("unreadable xmart metadata", e);
        }
        if (method == null || !methods.has(method) || !methods.get(method).isJsonObject()) {
            throw new InvalidParameterException("the metadata has no method " + method);
        }
        return methods.getAsJsonObject(method);
    }

    private static JsonPrimitive typed(String type, String value) throws InvalidParameterException {
        switch (type) {
            case "string":
                return new JsonPrimitive(value);
            case "i64":
                try {
                    return new JsonPrimitive(Long.parseLong(value));
                } catch (NumberFormatException e) {
                    throw new InvalidParameterException("not an i64: " + value, e);
                }
            case "bool":
                if (!"true".equals(value) && !"false".equals(value)) {
                    throw new InvalidParameterException("not a bool: " + value);
                }
                return new JsonPrimitive(Boolean.parseBoolean(value));
            default:
                throw new InvalidParameterException("unknown xmart type " + type);
        }
    }

    /**
     * A decoded input: the method and its arguments as text.
     */
    public static final class Input {
        public final String method;
        public final List<String> args;

        Input(String method, List<String> args) {
            this.method = method;
            this.args = Collections.unmodifiableList(args);
        }
    }
}
