package com.alipay.iot.service;

interface IWorker2ServiceInterface {
    IBinder queryBinder(int binderCode);
    IBinder queryBinderByName(String name);
}
