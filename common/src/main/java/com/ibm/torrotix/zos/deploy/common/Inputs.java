package com.ibm.torrotix.zos.deploy.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The inputs element of a resource in a package manifest: its url and one entry per input
 * 
 */
public class Inputs {
    
    private String url;
    /**
     * Never null. Keeps the order of addition and allows duplicate entries.
     */
    private List<Input> inputs = new ArrayList<Input>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return the inputs in the order they were added
     */
    public List<Input> getInputs() {
        return inputs;
    }

    /**
     * Any argument may be null. Each one is stored exactly as given.
     */
    public void addInput(String name, String version, String url, String compileType) {
        inputs.add(new Input(name, version, url, compileType));
    }

    /**
     * One input element
     */
    public static class Input {
        private final String name;
        private final String version;
        private final String url;
        private final String compileType;

        /**
         * The constructor is package-private and the fields are final, so outside code gets inputs
         * only through addInput and cannot change them.
         */
        Input(String name, String version, String url, String compileType) {
            this.name = name;
            this.version = version;
            this.url = url;
            this.compileType = compileType;
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }

        public String getUrl() {
            return url;
        }

        public String getCompileType() {
            return compileType;
        }
    }
}
