package com.kakao.sdk.common.model;

/** Stand-in for the Kakao SDK's ClientErrorCause: the causes the stand-in hands back. */
public enum ClientErrorCause {
    Cancelled, NotSupported
}
