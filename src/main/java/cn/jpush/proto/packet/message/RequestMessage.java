package cn.jpush.proto.packet.message;

// CONTRACT: owner push helper (issue 6) rewrites this file.
public class RequestMessage {
}
