package com.cs.admin.monitor;

public class MonitorConnectionFactory {
}
