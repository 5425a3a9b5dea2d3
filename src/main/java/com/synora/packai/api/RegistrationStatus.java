package com.synora.packai.api;

/** 工具註冊結果類型。 */
public enum RegistrationStatus {
    /** 已存入，但未列入 allowlist。 */
    OK_STORED_NOT_ALLOWLISTED,
    /** 名稱已存在。 */
    REJECT_DUP,
    /** 名稱為保留名。 */
    REJECT_RESERVED,
    /** name 或 argsSchemaJson 不合法。 */
    REJECT_BAD_SCHEMA
}
