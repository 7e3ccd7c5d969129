/*
 * Abstracts endorsement so ContractFlow can send one raw proposal or one per proxy target, and get
 * back the signed transaction with its return value.
 */
package com.huawei.huaweichain.user;

import com.huawei.huaweichain.FutureResult;
import com.huawei.huaweichain.user.ShardEndorserFlow.TxRawMsgWithReturnVal;
import com.huawei.wienerchain.proto.common.Message.RawMessage;

import java.util.List;

/**
 * an entity that process propose. proxy <i>optional</i>.
 */
public interface Endorser {
    FutureResult<TxRawMsgWithReturnVal> endorseWithProxy(List<RawMessage> rawMessages);
    FutureResult<TxRawMsgWithReturnVal> endorse(RawMessage rawMessage);
}
