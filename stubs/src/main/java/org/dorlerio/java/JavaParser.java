// Stand-in for the org.dorlerio framework's Java parser (the framework can't be had). Parsing and
// type attribution hand on to JavaParser and its symbol solver: the JDK and this program's
// classpath, jars handed to the builder, and the sources parsed together.
package org.dorlerio.java;

import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.resolution.TypeSolver;
import com.github.javaparser.symbolsolver.JavaSymbolSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.CombinedTypeSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.JarTypeSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.MemoryTypeSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.ReflectionTypeSolver;
import org.dorlerio.java.internal.LstBuilder;
import org.dorlerio.java.internal.TypeMapping;
import org.dorlerio.java.tree.J;

import org.dorlerio.ExecutionContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.StandardCopyOption;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JavaParser {
    private final com.github.javaparser.JavaParser parser;
    private final TypeSolver solver;
    private final MemoryTypeSolver sources = new MemoryTypeSolver();
    private final TypeMapping types = new TypeMapping();

    private JavaParser(List<Path> classpath) {
        CombinedTypeSolver combined = new CombinedTypeSolver(new ReflectionTypeSolver(false), sources);
        for (Path jar : classpath) {
            try {
                combined.add(new JarTypeSolver(jar));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        this.solver = combined;
        this.parser = new com.github.javaparser.JavaParser(new ParserConfiguration()
                .setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_17)
                .setSymbolResolver(new JavaSymbolSolver(combined)));
    }

    public static Builder fromJavaVersion() {
        return new Builder();
    }

    public static class Builder {
        private final List<Path> classpath = new ArrayList<>();

        /**
         * Jars whose types the parsed sources use.
         */
        public Builder classpath(Collection<Path> jars) {
            classpath.addAll(jars);
            return this;
        }

        /**
         * Jars the build put among this program's resources, under META-INF/classpath, by
         * artifact name.
         */
        public Builder classpathFromResources(ExecutionContext ctx, String... artifactNames) {
            for (String name : artifactNames) {
                URL jar = JavaParser.class.getClassLoader().getResource("META-INF/classpath/" + name + ".jar");
                if (jar == null) {
                    throw new IllegalArgumentException("No " + name + " jar among the resources");
                }
                try {
                    if ("file".equals(jar.getProtocol())) {
                        classpath.add(Path.of(jar.toURI()));
                    } else {
                        Path copy = Files.createTempFile(name, ".jar");
                        try (InputStream in = jar.openStream()) {
                            Files.copy(in, copy, StandardCopyOption.REPLACE_EXISTING);
                        }
                        copy.toFile().deleteOnExit();
                        classpath.add(copy);
                    }
                } catch (IOException | URISyntaxException e) {
                    throw new IllegalStateException(e);
                }
            }
            return this;
        }

        public JavaParser build() {
            return new JavaParser(classpath);
        }
    }

    /**
     * Parses the files together, so that they resolve each other's types; source paths are taken
     * relative to the given directory.
     */
    public List<J.CompilationUnit> parse(List<Path> files, Path relativeTo) {
        Map<Path, String> inputs = new LinkedHashMap<>();
        for (Path file : files) {
            try {
                inputs.put(relativeTo.relativize(file), Files.readString(file));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return parse(inputs);
    }

    /**
     * Parses sources given as text; each one's path follows its package and first type.
     */
    public List<J.CompilationUnit> parse(String... sourceTexts) {
        Map<Path, String> inputs = new LinkedHashMap<>();
        for (String text : sourceTexts) {
            CompilationUnit cu = jp(Path.of("Source.java"), text);
            String pkg = cu.getPackageDeclaration().map(p -> p.getNameAsString().replace('.', '/') + "/").orElse("");
            String type = cu.getTypes().isEmpty() ? "Source" : cu.getType(0).getNameAsString();
            inputs.put(Path.of(pkg + type + ".java"), text);
        }
        return parse(inputs);
    }

    private List<J.CompilationUnit> parse(Map<Path, String> inputs) {
        Map<Path, CompilationUnit> parsed = new LinkedHashMap<>();
        inputs.forEach((path, text) -> parsed.put(path, jp(path, text)));
        for (CompilationUnit cu : parsed.values()) {
            for (TypeDeclaration<?> td : cu.findAll(TypeDeclaration.class)) {
                td.getFullyQualifiedName().ifPresent(fqn -> sources.addDeclaration(fqn, td.resolve()));
            }
        }
        List<J.CompilationUnit> out = new ArrayList<>();
        parsed.forEach((path, cu) -> out.add(new LstBuilder(inputs.get(path), cu, types, solver).build(cu, path, this)));
        return out;
    }

    /**
     * Parses a template's source in the same type context as the files this parser read.
     */
    J.CompilationUnit parseTemplate(String text) {
        CompilationUnit cu = jp(Path.of("Template.java"), text);
        return new LstBuilder(text, cu, types, solver).build(cu, Path.of("Template.java"), this);
    }

    private CompilationUnit jp(Path path, String text) {
        ParseResult<CompilationUnit> result = parser.parse(text);
        if (!result.isSuccessful() || result.getResult().isEmpty()) {
            throw new IllegalArgumentException("Cannot parse " + path + ": " + result.getProblems());
        }
        return result.getResult().get();
    }
}
