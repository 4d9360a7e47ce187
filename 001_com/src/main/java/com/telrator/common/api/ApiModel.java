package com.telrator.common.api;

public class ApiModel {
}
