// Stand-in for the treasury common library's TmcOperateServiceHelper: runs a save on records.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runtime.Store;

public class TmcOperateServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entityName, DynamicObject[] objects) {
        if (!"save".equals(operateKey)) {
            return new OperationResult(false);
        }
        for (DynamicObject object : objects) {
            Store.save(object);
        }
        return new OperationResult(true);
    }
}
