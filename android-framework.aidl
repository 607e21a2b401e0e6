// Framework parcelables that the binder contracts pass; aidl reads this with -p.
parcelable android.os.Bundle;
// Hand-written binder interface of 002 (IInitCallback.java), referenced by IBPaaSService2.aidl.
interface com.alipay.iot.bpaas.api.service.IInitCallback;
parcelable android.graphics.Bitmap;
// Hand-written binder interface of 002 (IScan2PayCallback.java), referenced by IScan2PayService.aidl.
interface com.alipay.zoloz.scan2pay.service.IScan2PayCallback;
