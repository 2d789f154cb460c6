package io.moderne.agent.validators.url;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.net.URISyntaxException;
import java.net.URL;

import org.jspecify.annotations.Nullable;

public class ValidURLValidator implements ConstraintValidator<ValidURL, URL> {
    @Override
    public boolean isValid(@Nullable URL url, ConstraintValidatorContext context) {
        if (url == null) {
            return true;
        }
        try {
            // java.net.URL accepts text, such as a space in the host, that a URI and so the
            // HTTP client reject.
            url.toURI();
        } catch (URISyntaxException e) {
            return false;
        }
        return ("http".equals(url.getProtocol()) || "https".equals(url.getProtocol())) && !url.getHost().isBlank();
    }
}
