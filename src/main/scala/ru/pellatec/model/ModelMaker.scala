/*
 * Wraps a native geometry library to turn an array of Blob records into 2D vertex data shifted by
 * an offset. The companion sets up the native grid from the Grid16 bounds, and apply lends a fresh
 * instance to a block, then frees its native handle. Each query builds native blob handles and a
 * model handle, reads vertices through a getter function, then disposes those handles before
 * returning.
 */
package ru.pellatec.model

import ru.pellatec.activerecord.Blob
import ru.pellatec.grid.Grid16
import cpp.geometry.{ModelMaker => JNI}

object ModelMaker {
	/**
	 * The grid is initialized once, when the companion object is first loaded, and the flag holds
	 * whatever JNI.isReady reports after that setup.
	 */
	val isReady: Boolean = {
		JNI.initializeGrid(
			Grid16.left, Grid16.top, 
			Grid16.right, Grid16.bottom, 
			Grid16.cols, Grid16.rows
		)
		JNI.isReady
	}
	
	type Vec2 = (Double, Double)
	type Vec3 = (Double, Double, Double)
	type Model = Array[Blob]
	
	/**
	 * free runs in finally, so the native handle is released even if block throws; the instance
	 * must not be used after apply returns.
	 */
	def apply[T](block: ModelMaker => T): T = {
		val modelMaker = new ModelMaker()
		try {
			block(modelMaker)
		} finally { 
			modelMaker.free 
		}
	}
	
	case class ModelHandles(modelHandle: Long, handles: Array[Long])
	
	case class Geometry(triangles: Array[Vec3], 
						points: Array[Vec3], 
						lines: Array[Vec3], 
						label: String, 
						height: Float,
						layerId: Int)
	
}

class ModelMaker {
	import ModelMaker._
	private val handle = JNI.contsruct()
	// A zero handle means native construction failed; with assertions enabled this throws before
	// any method can use it.
	assert(handle != 0)
	
	def getPoints(model: Model, offset: Vec2) = 
		coordinates(
			model, offset, 
			JNI.modelPoints(_: Long)	
		)
	
	def getLines(model: Model, offset: Vec2) = 
		coordinates(
			model, offset, 
			JNI.modelLines(_: Long)	
		)
	
	def getTriangles(model: Model, offset: Vec2) = 
		coordinates(
			model, offset, 
			JNI.modelTriangles(_: Long)	
		)
	
	/**
	 * Builds the native model once and reads all three vertex kinds from it, whereas the separate
	 * getters rebuild the model per call; yields None when all three arrays are empty.
	 */
	def getModelGeometry(model: Model, offset: Vec2) = {
		val modelHandles = makeModelHandles(model, offset)
		
		val triangles = modelCoordinates(
			modelHandles, offset, 
			JNI.modelTriangles(_: Long)	
		)
		val points = modelCoordinates(
			modelHandles, offset, 
			JNI.modelPoints(_: Long)	
		)
		val lines = modelCoordinates(
			modelHandles, offset, 
			JNI.modelLines(_: Long)	
		)
		
		val label = JNI.modelLabel(modelHandles.modelHandle)
		val height = JNI.modelHeight(modelHandles.modelHandle)
		
		val layerId = JNI.modelLayerId(modelHandles.modelHandle)
		
		// Runs only after label, height and layer id are read, because those calls need the live
		// model handle.
		disposeHandles(modelHandles)
		
		if(triangles.isEmpty && lines.isEmpty && points.isEmpty)
			None
		else
			Some(Geometry(triangles, points, lines, label, height, layerId))
	}
	
	private def makeModelHandles(model: Model, offset: Vec2) = {
		val handles = model map { blob =>
			JNI.makeBlob(
				blob.geometryId,
				blob.geometryType.toInt,
				blob.layerId.toInt,
				blob.gridId, 
				blob.data
			)
		}
		val modelHandle = JNI.makeModel(handle, handles, offset._1, offset._2)
		ModelHandles(modelHandle, handles)
	}
	
	private def disposeHandles(modelHandles: ModelHandles) {
		JNI.disposeModel(handle, modelHandles.modelHandle)
		// The model is disposed before the blobs it was built from.
		modelHandles.handles foreach JNI.disposeBlob 
	}
	
	private def coordinates(model: Model, offset: Vec2, jniGetter: Long => Array[Float]) = {
		val modelHandles = makeModelHandles(model, offset)
		val coordinates = modelCoordinates(modelHandles, offset, jniGetter)
		disposeHandles(modelHandles)
		coordinates
	}
	
	// Vertices arrive as flat triples; only x and y are used, z is set to zero
	private def modelCoordinates(modelHandles: ModelHandles, offset: Vec2, jniGetter: Long => Array[Float]) = {
		val vertexes = jniGetter(modelHandles.modelHandle)
		// Integer division drops trailing floats: 7 floats give 2 vertices. Floats (1, 2, 3) with
		// offset (10, 20) become (11.0, 22.0, 0.0).
		val coordinates = Array.ofDim[Vec3](vertexes.length / 3)
		for{ index <- 0 until coordinates.size } {
			val vertexesIndex = index * 3
			coordinates(index) = (
				vertexes(vertexesIndex) + offset._1,
				vertexes(vertexesIndex + 1) + offset._2,
				0.0d
			)
		}
		coordinates
	}
	
	def free {
		JNI.dispose(handle)
	}
	
}
