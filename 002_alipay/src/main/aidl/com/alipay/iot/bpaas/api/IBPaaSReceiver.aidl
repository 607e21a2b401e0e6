package com.alipay.iot.bpaas.api;

import android.os.Bundle;

// Handed to the host as "__receiver__" by the "connect" call. The host pushes a topic event with
// {__type__: 3, __topic__, __data__, __extra__}.
oneway interface IBPaaSReceiver {
    void call(in Bundle bundle);
}
