package com.telrator.client.data.admin.resource;

public enum CaDefinitionType {
}
