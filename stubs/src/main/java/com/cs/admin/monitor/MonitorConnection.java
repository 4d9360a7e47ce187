package com.cs.admin.monitor;

public interface MonitorConnection {
}
