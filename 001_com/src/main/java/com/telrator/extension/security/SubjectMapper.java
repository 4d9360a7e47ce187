package com.telrator.extension.security;

public interface SubjectMapper {
}
