// Stand-in for the XUpdate library (com.xuexiang.xupdate.listener): receives the result of an asynchronous parse (null: no update).
package com.xuexiang.xupdate.listener;

import com.xuexiang.xupdate.entity.UpdateEntity;

public interface IUpdateParseCallback {

    void onParseResult(UpdateEntity updateEntity);
}
