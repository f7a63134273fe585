/*
 * Keeps three stacks of reusable matrix objects, with a single shared instance created lazily
 * under double-checked locking. Matrix arrays are pooled for one length only, recorded in
 * arraySize; asking for or returning another length clears or drops them. fillPool pre-creates
 * objects, the get methods pop one or create it when the stack is empty, and the return methods
 * push objects back. The get methods synchronize on the pool; fillPool and the return methods do
 * not.
 */
package lordano.utils;

import java.util.Stack;

import lordano.core.Math.CLMatrix4x4;
import lordano.core.Math.FilmstackMatrix4x4;
import lordano.core.Math.InterfaceMatrix;

/**A simple pool of reusable matrices.
 * 
 */
public class Matrix4x4Pool {
	private static volatile Matrix4x4Pool sharedInstance;
	private Stack tpMatrixArrays = null;
	private Stack interfaceMatrices = null;
	private Stack filmMatrices = null;
	private int arraySize ;
	
	private Matrix4x4Pool(){
		this.tpMatrixArrays = new Stack();
		this.interfaceMatrices = new Stack();
		this.filmMatrices = new Stack();
		this.arraySize = 0;
	}
	
	public static Matrix4x4Pool instance(){
		if(sharedInstance == null){
			synchronized(ownerClass()){
				if(sharedInstance == null){
					sharedInstance = new Matrix4x4Pool();
				}
			}	
		}
		return sharedInstance;
	}
	
	/**
	 * Records size as the pooled length even when it is zero, in which case nothing is pushed.
	 */
	private void pushMatrixArray(int size){
		this.arraySize = size;
		if(this.arraySize != 0){
			CLMatrix4x4[] mats = new CLMatrix4x4[size];
			for(int i =0; i < this.arraySize; i++){
				mats[i] = new CLMatrix4x4();
			}
			this.tpMatrixArrays.push(mats);
		}
	}
	
	private void pushInterfaceMatrix(){
		this.interfaceMatrices.push(new InterfaceMatrix());
	}
	
	private void pushFilmMatrix(){
		this.filmMatrices.push(new FilmstackMatrix4x4());
	}
	
	/**
	 * With sizeX equal to arraySize, only tops up the stack: 2 pooled arrays of 4 and fillPool(4,
	 * 5) push 3 more. Any other length clears the stack first. Each call with a nonzero sizeY also
	 * adds one interface and one film matrix.
	 */
	public void fillPool(int sizeX, int sizeY){
		if(sizeY == 0){
			return;
		}else{
			int currentSize = 0;
			if(sizeX == this.arraySize){
				currentSize = this.tpMatrixArrays.size();
			}else{
				this.tpMatrixArrays.clear();
			}
			for(int k = 0; k < sizeY - currentSize; k++){
				pushMatrixArray(sizeX);
			}
			pushInterfaceMatrix();
			pushFilmMatrix();
		}
	}
	
	/**
	 * Requesting length 6 while arrays of 4 are pooled clears them and returns a fresh array of 6,
	 * which becomes the pooled length.
	 */
	public synchronized CLMatrix4x4[] getTpMatrixArray(int size){
		if(this.tpMatrixArrays.empty()){
			pushMatrixArray(size);
		}
		if(this.arraySize != size){
			this.tpMatrixArrays.clear();
			pushMatrixArray(size);
		}
		return (CLMatrix4x4[])this.tpMatrixArrays.pop();
	}
	
	public synchronized InterfaceMatrix getInterfaceMatrix(int size){
		if(this.interfaceMatrices.empty()){
			pushInterfaceMatrix();
		}
		return (InterfaceMatrix)this.interfaceMatrices.pop();
	}
	
	public synchronized FilmstackMatrix4x4 getFilmMatrix(){
		if(this.filmMatrices.isEmpty()){
			pushFilmMatrix();
		}
		return (FilmstackMatrix4x4)this.filmMatrices.pop();
	}
	
	/**
	 * Arrays of any other length are dropped; pooled arrays are reset before reuse.
	 */
	public void returnTpMatrix(CLMatrix4x4[] matrix){
		if(matrix.length != this.arraySize){
			return;
		}
		for(int i = 0; i < this.arraySize; i++){
			matrix[i].resetMatrix();
		}
		this.tpMatrixArrays.push(matrix);
	}
	
	public void returnInterfacematrix(InterfaceMatrix matrix){
		this.interfaceMatrices.push(matrix);
	}
	
	public void returnFilmMatrix(FilmstackMatrix4x4 matrix){
		this.filmMatrices.push(matrix);
	}
	
	/**
	 * Loads the class object used as the lock in instance() by name, turning
	 * ClassNotFoundException into NoClassDefFoundError.
	 */
	static Class ownerClass(){
		if(ownerClass == null){
			ownerClass = loadClass("lordano.utils.Matrix4x4Pool");
		}
		return ownerClass;
	}
	private static Class ownerClass;
		static Class loadClass(String name) {
	        try {
	            return Class.forName(name);
	        } catch (ClassNotFoundException ex) {
	            throw new NoClassDefFoundError(ex.getMessage());
	        }
	    }


}
