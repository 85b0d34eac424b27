shader
